/*
 * Turns chat text that contains "{{url | label}}" templates into styled, clickable text. The
 * message is first flattened from HTML to plain text. Each template is then replaced in turn by
 * its label, and labels whose url looks valid get click, blue color and underline spans. A click
 * reports the link to the deflected event manager when a message id exists, publishes a
 * link-clicked event and opens the url in another app.
 */
package co.lorbemex.android.common.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spannable
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.Patterns
import android.view.View
import android.widget.Toast

import androidx.core.text.HtmlCompat

import co.lorbemex.android.UjetEventType
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetEventNotificationManager
import co.lorbemex.android.modulemanager.entrypoints.log.Logger

class CustomizableLinkUtil {
    companion object {

        private fun looksLikeDomain(s: String): Boolean =
                Regex("^[\\w.-]+\\.[a-zA-Z]{2,}.*").matches(s)

        // Detects a "{{url | label}}" template, ignoring HTML tags
        fun hasLinkTemplate(value: String): Boolean {
            // Tags become spaces so surrounding markup cannot hide the separator. The result is
            // true if the first "{{", " | " and "}}" occur in that order, or if the regex finds a
            // template whose url and label contain no spaces or braces.
            val str = value.replace("<[^>]+>".toRegex(), " ")
            val startIndex  = str.indexOf("{{")
            val splitIndex  = str.indexOf(" | ")
            val endIndex    = str.indexOf("}}")
            val pattern = "\\{\\{[^\\s{}]+\\s+\\|\\s+[^\\s{}]+\\}\\}".toRegex()
            return startIndex != -1 && splitIndex != -1 && endIndex != -1 &&
                    startIndex < splitIndex && splitIndex < endIndex ||
                    pattern.containsMatchIn(str)
        }

        // Replaces each template with its label and links the label when the url is valid
        internal fun parseCustomizableLinks(
            value: String,
            context: Context,
            messageId: String?
        ): SpannableStringBuilder {
            // Converting from HTML drops all markup, so every span offset below refers to the
            // plain text.
            val message = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
            val spannableMsg = SpannableStringBuilder(message)
            // Both builders receive identical replacements, so indices found in the plain
            // StringBuilder stay valid for spans on the styled copy.
            val msgBuilder = StringBuilder(message)
            while (hasLinkTemplate(msgBuilder.toString())) {
                val catIndex  = msgBuilder.indexOf("{{")
                val startIndex  = msgBuilder.indexOf("{{", catIndex)
                val endIndex    = msgBuilder.indexOf("}}", startIndex)
                val catIndexEnd = endIndex + 2
                val label       = msgBuilder.substring(startIndex + 2, endIndex)
                // Non-breaking spaces are normalized so the " | " split still works; with no
                // separator the visible label is empty. Trace: "See {{example.com | docs}} now"
                // gives url "example.com" and label "docs"; characters 4 to 26 become "docs", and
                // the spans cover 4 to 8.
                val parts = label
                    .replace("\u00A0", " ")
                    .replace(" | ", " | ")
                    .trim()
                    .split(" | ")

                val url: String = parts.getOrNull(0)?.filterNot { it.isWhitespace() } ?: ""
                val visibleLabel = parts.getOrNull(1)?.trim()?.toString() ?: ""
                msgBuilder.replace(catIndex, catIndexEnd, visibleLabel)
                spannableMsg.replace(catIndex, catIndexEnd, visibleLabel)

                val alphaNumericSchemePattern = "^[a-zA-Z][a-zA-Z0-9+.-]*:.*".toRegex()
                // A link is added only when the url matches the platform web-url pattern or starts
                // with a scheme such as "mailto:"; otherwise the label stays plain text.
                if (Patterns.WEB_URL.matcher(url).matches() || alphaNumericSchemePattern.matches(url)) {
                    val clickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            val seetURL = url.let {
                                if (looksLikeDomain(it)) "http://$it" else it
                            }

                            if (!messageId.isNullOrEmpty()) {
                                val deflectedEventManager = Injection.provideDeflectedEventManager(context)
                                deflectedEventManager.onLinkClicked(seetURL)
                            }

                            val data = EventNotificationDataHelper.generateLinkClickedEventData(
                                UjetEventType.MessageLinkClicked, seetURL)
                            UjetEventNotificationManager.notifyMessageLinkClicked(data)

                            // FLAG_ACTIVITY_NEW_TASK allows the start from a non-activity context;
                            // when no app handles the url, a toast is shown instead.
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(seetURL)).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                Logger.w(e, e.message)
                                Toast.makeText(context, "No app found to open this link", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    spannableMsg.setSpan(clickableSpan, startIndex, startIndex + visibleLabel.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannableMsg.setSpan(ForegroundColorSpan(Color.BLUE), startIndex, startIndex + visibleLabel.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannableMsg.setSpan(UnderlineSpan(), startIndex, startIndex + visibleLabel.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return spannableMsg
        }
    }
}
