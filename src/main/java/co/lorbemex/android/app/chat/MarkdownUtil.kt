package co.lorbemex.android.app.chat

import markdown.MarkdownRenderer
import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.Patterns
import android.view.Gravity
import android.view.View
import androidx.core.text.HtmlCompat
import co.lorbemex.android.common.util.CustomizableLinkUtil
import co.lorbemex.android.common.util.StringUtil
import co.lorbemex.android.common.util.TextViewUtil
import cx.ujet.android.markdown.widgets.MarkdownTextView
import java.util.regex.Pattern

object MarkdownUtil {

    /**
     * The first matching branch wins: text changed by markdown (marks, lists, links, HTML) or by
     * escaping goes to markdown, its links filled and reported like any message link; link
     * templates go to customizable links; then web URLs, HTML, and finally plain text.
     */
    fun setMessageText(
        context: Context,
        messageTextView: MarkdownTextView,
        messageText: String,
        fromSystemMessage: Boolean = false,
        source: String? = null,
        parseHtml: Boolean = false
    ) {
        val updateText = escapeUnsafeTags(messageText)
        val converted = MarkdownRenderer.render(updateText, true).toString()
        if ((updateText != messageText || converted != messageText) && !CustomizableLinkUtil.hasLinkTemplate(updateText)) {
            messageTextView.gravity = Gravity.NO_GRAVITY
            messageTextView.setMarkdownContent(updateText, messageText, true)
            val shown = messageTextView.text as? Spanned
            if (shown != null && shown.getSpans(0, shown.length, URLSpan::class.java).isNotEmpty()) {
                TextViewUtil.setClickableSpan(messageTextView, SpannableStringBuilder(shown), source)
            }
        } else if (CustomizableLinkUtil.hasLinkTemplate(updateText) && StringUtil.hasText(messageText)) {
            val builder = CustomizableLinkUtil.parseCustomizableLinks(
                updateText,
                context.applicationContext,
                source
            )
            messageTextView.update(builder, source)
            TextViewUtil.setClickableSpan(messageTextView, builder, source)
        } else if (CustomizableLinkUtil.hasLinkTemplate(updateText)) {
            messageTextView.update(CustomizableLinkUtil.parseCustomizableLinks(
                updateText,
                context.applicationContext,
                source
            ), source)
        } else if (Patterns.WEB_URL.matcher(messageText).find()) {
            TextViewUtil.setLinkifiedText(messageTextView, messageText, source)
        } else if (parseHtml) {
            messageTextView.text = HtmlCompat.fromHtml(updateText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            messageTextView.text = messageText
        }
    }

    private fun MarkdownTextView.update(builder: SpannableStringBuilder, source: String?) {
        text = builder
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        isClickable = true

        // Link navigation by movement method is enabled only for the "after_hours" source.
        if (source == "after_hours") {
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Converts the given HTML text to a Spanned object.
     */
    fun toSpanned(htmlText: String): Spanned = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY)

    fun escapeUnsafeTags(message: String) : String {
        var rv = message
         // Only replace out the unsafe tags we want
        for (tag in UNSAFE_TAGS) {
            // Group 1 is the rest of the opening tag, group 2 the text after it up to the next tag
            // and group 3 the end tag, if any; for example, "<img src=x>" becomes
            // "&lt;img src=x&gt;".
            rv = rv.replace("<${tag}([^>]*)>([^<]*)(</$tag>)?".toRegex(), {
                return@replace replaceTagMatch(tag, it)
            })
        }
        return rv
    }

    private fun replaceTagMatch(tag: String, matchResult: MatchResult): CharSequence {
        val firstBracketContents = matchResult.groups[1]?.value
        val elementValue = matchResult.groups[2]?.value
        val endTag = matchResult.groups[3]?.value

        val match = firstBracketContents?.let { Pattern.compile("href=\"((?!<script[^>]*>.*?</script>)(https?://(?:www\\.)?[^\" ]*))\"").matcher(it)}
        // An anchor whose href is an http or https URL keeps its tags unescaped, with the text
        // between them.
        if (tag == "a" && match != null && match.find()) {
            return "<$tag$firstBracketContents>$elementValue${endTag.orEmpty()}"
        }

        // Without an end tag only the opening tag is escaped
        return if (endTag != null) {
            "&lt;${tag}${firstBracketContents}&gt;$elementValue&lt;/$tag&gt;" // Return the whole thing
        } else {
            "&lt;${tag}${firstBracketContents}&gt;$elementValue"
        }
    }

    val UNSAFE_TAGS = listOf("a", "script", "img")

}
