/*
 * Rewrites list tags into the intermediate <unordered>, <ordered> and <listitem> markers, and
 * joins neighbouring marker runs.
 */
package markdown

object ListTagNormalizer {
    /** Merges adjacent lists that are separated only by a line break. **/
    fun String.normalizeListMarkup(): String {
        // A marker pair is joined only when a literal <br/> lies between the closing and opening
        // marker. A raw newline in that gap leaves the pair as it is.
        val unorderedLines = UnorderedListFormatter.mergeAdjacentUnorderedLists(this)

        return OrderedListFormatter.mergeAdjacentOrderedLists(unorderedLines)
    }

    fun String.replaceHtmlListTags(): String {
        // (?i) makes the match case-insensitive, and [^>]* drops attributes; for example, <UL
        // class="x"> becomes <unordered>.
        val withUnorderedLines = "(?i)<ul[^>]*>".toRegex().replace(this, "<unordered>")
        val withUnorderedEnds = "(?i)</ul>".toRegex().replace(withUnorderedLines, "</unordered>")
        val withOrderedLines = "(?i)<ol[^>]*>".toRegex().replace(withUnorderedEnds, "<ordered>")
        val withOrderedEnds = "(?i)</ol>".toRegex().replace(withOrderedLines, "</ordered>")
        val withListItemStarts = "(?i)<li[^>]*>".toRegex().replace(withOrderedEnds, "<listitem>")

        return "(?i)</li>".toRegex().replace(withListItemStarts, "</listitem>")
    }
}
