/*
 * Marks numbered lines such as "1. item" with <ordered> markers, which mergeAdjacentOrderedLists
 * can join. toHtml then hands each marked span to replaceMatches with an <ol> pair and turns the
 * markers that remain into li tags.
 */
package markdown

object OrderedListFormatter {
    private val orderedLinePattern = Regex("((\n|^)[0-9]+.\\s+)(.*)")
    private val orderedItemPattern = Regex("((\n|\\s+|^)[0-9]+\\.\\s+)(.*)")
    private val orderedBlockPattern = Regex("<ordered>.*?</ordered>")

    fun String.toHtml(): String {
        with(MarkdownRenderer) {
            // 0 selects the whole <ordered>…</ordered> match. Because the pattern is lazy, each
            // match ends at the first closing marker.
            return this@toHtml.replaceMatches(orderedBlockPattern, "<ol>", "</ol>", 0)
                .replace("<ordered>", "<li>")
                .replace("</ordered>", "</li>")
        }
    }

    fun String.markOrderedItems(): String {
        with(MarkdownRenderer) {
            // Group 3 is the item text after the number; in "\n2.  milk" it is "milk".
            return this@markOrderedItems.replaceMatches(orderedItemPattern, "<ordered>", "</ordered>", 3, true, orderedLinePattern)
        }
    }

    fun mergeAdjacentOrderedLists(input: String): String {
        return input.replace("</ordered><br/><ordered>", "</ordered><ordered>")
    }
}
