/*
 * Passes the --text-- pattern and the <u> tag pair to MarkdownRenderer.replaceMatches.
 */
package markdown

object UnderlineFormatter {
    private val doubleDashPattern = "(--)(.+?)(--)".toRegex()

    fun String.formatUnderline(): String {
        with(MarkdownRenderer) {
            return this@formatUnderline.replaceMatches(doubleDashPattern, "<u>", "</u>")
        }
    }
}
