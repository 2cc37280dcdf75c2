package markdown

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import markdown.AutoLinkFormatter.autoLink
import markdown.BoldFormatter.formatBold
import markdown.ItalicFormatter.formatItalic
import markdown.LineBreakFormatter.toLineBreaks
import markdown.ListTagNormalizer.normalizeListMarkup
import markdown.ListTagNormalizer.replaceHtmlListTags
import markdown.OrderedListFormatter.markOrderedItems
import markdown.UnderlineFormatter.formatUnderline
import markdown.UnorderedListFormatter.markUnorderedItems
import milaza.ListTagHandler

/**
 * Renders chat markdown: bullet ("* ", "- ") and numbered ("1. ") lists, nested by indentation, bold, italic,
 * underline ("--") and line breaks, through HTML into a Spanned whose list items draw their bullet or number in
 * the leading margin. HTML lists in the content are drawn the same way.
 */
object MarkdownRenderer {

    /**
     * Width of the first line of a centered list block while its bullets are drawn; 0 until one is measured.
     */
    var measuredLineWidth: Float = 0f

    /**
     * [content] is markdown that may hold HTML. With [fillLinks], markdown links and bare URLs become links.
     */
    fun render(content: String, fillLinks: Boolean): Spanned = toSpanned(content, fillLinks, true)

    /**
     * [text] as [render] shows it, but with no numbered lists: for text whose numbers are no list.
     */
    fun formatText(text: String, fillLinks: Boolean): CharSequence = toSpanned(text, fillLinks, false)

    private fun toSpanned(content: String, fillLinks: Boolean, numbered: Boolean): Spanned {
        val linked = if (fillLinks) content.autoLink() else content
        val items = linked.markUnorderedItems().let { if (numbered) it.markOrderedItems() else it }
        // An item closes with its own line break, so the one that followed it in the text goes.
        val marked = items.toLineBreaks().normalizeListMarkup()
            .replace("</unordered><br/>", "</unordered>").replace("</ordered><br/>", "</ordered>")
        val unorderedHtml = with(UnorderedListFormatter) { marked.toHtml() }
        val listsHtml = with(OrderedListFormatter) { unorderedHtml.toHtml() }
        val html = listsHtml.formatBold().formatItalic().formatUnderline().replaceHtmlListTags()
        return trimTrailingLineBreaks(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, ListTagHandler(false)))
    }

    /**
     * Replaces each match of [regex] with [open] + the match's [group] + [close].
     *
     * For list items ([listItem]): only a match that starts a line is an item; the line breaks before it stay
     * outside the tags, and its indentation goes inside them as tabs (one per tab or run of four spaces), which
     * give its nesting depth. With [topLevelItem], nothing is replaced unless some item starts a line unindented.
     */
    fun String.replaceMatches(
        regex: Regex,
        open: String,
        close: String,
        group: Int = 2,
        listItem: Boolean = false,
        topLevelItem: Regex? = null,
    ): String {
        if (topLevelItem != null && !topLevelItem.containsMatchIn(this)) return this
        return regex.replace(this) { match ->
            val value = match.groups[group]?.value.orEmpty()
            if (!listItem) return@replace open + value + close

            val lead = match.value.takeWhile { it.isWhitespace() }
            val lineBreaks = lead.substring(0, lead.lastIndexOf('\n') + 1)
            if (match.range.first != 0 && lineBreaks.isEmpty()) return@replace match.value

            val depth = lead.substring(lineBreaks.length).replace("    ", "\t").count { it == '\t' }
            lineBreaks + open + "\t".repeat(depth) + value + close
        }
    }

    private fun trimTrailingLineBreaks(spanned: Spanned): Spanned {
        var end = spanned.length
        while (end > 0 && spanned[end - 1] == '\n') end--
        return if (end == spanned.length) spanned else SpannableStringBuilder(spanned, 0, end)
    }
}
