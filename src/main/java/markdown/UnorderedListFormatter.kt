/*
 * Marks bullet lines that start with "* " or "- " with <unordered> markers, which
 * mergeAdjacentUnorderedLists can join. toHtml then hands the marked spans to replaceMatches with
 * a <ul> pair and turns the leftover markers into li tags.
 */
package markdown

object UnorderedListFormatter {
    /**
     * The item patterns also accept whitespace before the bullet. The line patterns, passed
     * alongside them, require a newline or the start of the string.
     */
    private val starItemPattern = Regex("((\n|\\s+|^)\\* )(.*)")
    private val dashItemPattern = Regex("((\n|\\s+|^)\\- )(.*)")
    private val starLinePattern = Regex("((\n|^)\\* )(.*)")
    private val dashLinePattern = Regex("((\n|^)- )(.*)")
    private val unorderedBlockPattern = Regex("<unordered>.*?</unordered>")

    fun String.toHtml(): String {
        with(MarkdownRenderer) {
            return this@toHtml.replaceMatches(unorderedBlockPattern, "<ul>", "</ul>", 0)
                .replace("<unordered>", "<li>")
                .replace("</unordered>", "</li>")
        }
    }

    fun String.markUnorderedItems(): String {
        with(MarkdownRenderer) {
            // Star bullets are marked before dash bullets. Group 3 is the item text; in "\n* eggs"
            // it is "eggs".
            val starResult = this@markUnorderedItems.replaceMatches(starItemPattern, "<unordered>", "</unordered>", 3, true, starLinePattern)
            return starResult.replaceMatches(dashItemPattern, "<unordered>", "</unordered>", 3, true, dashLinePattern)
        }
    }

    fun mergeAdjacentUnorderedLists(input: String): String {
        return input.replace("</unordered><br/><unordered>", "</unordered><unordered>")
    }
}
