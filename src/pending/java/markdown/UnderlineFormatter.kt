package markdown

import markdown.render.MarkdownRenderer

object UnderlineFormatter {
    private val doubleDashPattern = "(--)(.+?)(--)".toRegex()

    fun String.formatUnderline(): String {
        with(MarkdownRenderer) {
            return this@formatUnderline.replaceMatches(doubleDashPattern, "<u>", "</u>")
        }
    }
}
