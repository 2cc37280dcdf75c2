/*
 * Turns links in text into HTML anchors in two passes: Markdown [text](url) links become A-tags
 * first, then bare URLs matching urlPattern are wrapped. Hrefs taken from existing HTML anchors
 * and from converted Markdown links share one list, so the second pass only escapes those URLs
 * instead of wrapping them again.
 */
package markdown

object AutoLinkFormatter {
    private val urlPattern =
        "(http|https)?:\\/\\/(www\\.)?[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_+.~#?&\\/=]*)"
    private val markdownLinkPattern = "\\[(.+?)]\\((.+?)\\)".toRegex()
    private val htmlLinkPattern = "<a\\s[^>]*href=\"([^\"]*)\"".toRegex()

    /**
     * Entity-encodes underscores, asterisks and dashes, so emphasis and underline patterns keyed
     * on _, * and -- cannot match inside a URL.
     */
    private fun escapeMarkdown(text: String): String {
        return text.replace("_", "&#95;")
                .replace("*", "&#42;")
                .replace("-", "&#45;")
    }

    private fun escapeAttribute(value: String?): String? {
        return value?.replace("\"", "&quot;")
                ?.replace("<", "&lt;")
                ?.replace(">", "&gt;")
    }

    /**
     * The href is recorded so that when the bare-URL pass meets the same URL inside this new tag,
     * linkifyUrl recognises it. The link text is inserted unescaped.
     */
    private fun formatMarkdownLink(matchedUrls: MutableList<String?>, it: MatchResult): CharSequence {
        val text = it.groups[1]?.value
        val href = it.groups[2]?.value
        matchedUrls.add(href)

        return "<a href=\"%s\">%s</a>".format(escapeAttribute(href), text)
    }

    private fun linkifyUrl(matchedUrls: MutableList<String?>, it: MatchResult): CharSequence {
        val hrefAndText = it.value
        if (matchedUrls.contains(hrefAndText)) {
            // URLs of Markdown links and HTML links are already in A-tags, so they are only kept
            // from the emphasis formatters here.
            return escapeMarkdown(hrefAndText)
        }

        val html = escapeMarkdown(hrefAndText)
        return "<a href=\"%s\">%s</a>".format(html, html)
    }

    fun String.autoLink(): String {
        // Reads the input before Markdown links are converted, so only anchors already present in
        // the source are collected here.
        val idOfFormattedUrls = htmlLinkPattern.findAll(this).map { it.groupValues[1] }.toMutableList<String?>()
        val result = markdownLinkPattern.replace(this) {
            formatMarkdownLink(idOfFormattedUrls, it)
        }

        return "$urlPattern".toRegex().replace(result) {
            linkifyUrl(idOfFormattedUrls, it)
        }
    }
}
