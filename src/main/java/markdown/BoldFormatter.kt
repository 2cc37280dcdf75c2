/*
 * Passes **text** and then __text__ with a <b> tag pair to MarkdownRenderer.replaceMatches. The
 * lookahead rejects a closing ** that is followed by a third asterisk.
 */
package markdown

object BoldFormatter {
    private val boldPattern = Regex("(\\*\\*)(.+?)(\\*\\*)(?!\\*)")
    private val underscoreBoldPattern = Regex("(__)(.+?)(__)")
    fun String.formatBold() : String {
        with(MarkdownRenderer) {
            val result = this@formatBold.replaceMatches(boldPattern, "<b>", "</b>")
            return result.replaceMatches(underscoreBoldPattern, "<b>", "</b>")
        }
    }
}
