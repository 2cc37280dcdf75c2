/*
 * Passes three patterns to MarkdownRenderer.replaceMatches with an <i> tag pair, in a fixed order:
 * *text*, then _text_, then __text__. Each pass works on the previous pass's output.
 */
package markdown

object ItalicFormatter {
    private val asteriskPattern = "(\\*)(.+?)(\\*)".toRegex()
    private val underscorePattern = "(_)(.+?)(_)".toRegex()
    private val doubleUnderscorePattern = "(__)(.+?)(__)".toRegex()

    fun String.formatItalic() : String {
        with(MarkdownRenderer) {
            val asteriskResult = this@formatItalic.replaceMatches(asteriskPattern, "<i>", "</i>")
        	val underscoreResult = asteriskResult.replaceMatches(underscorePattern, "<i>", "</i>")
        	val doubleUnderscoreResult = underscoreResult.replaceMatches(doubleUnderscorePattern, "<i>", "</i>")

            return doubleUnderscoreResult
        }
    }
}
