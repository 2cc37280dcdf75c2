package co.lorbemex.android.common.util

import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.core.text.util.LinkifyCompat
import co.lorbemex.android.UjetEventType
import co.lorbemex.android.internal.UjetEventNotificationManager
import co.lorbemex.android.libs.logger.Logger

/**
 * Shows text with links the user can open.
 */
object TextViewUtil {

    /**
     * Shows [text] in [textView] with its web addresses as links.
     */
    @JvmStatic
    fun setLinkifiedText(textView: TextView, text: String?, source: String?) {
        val builder = SpannableStringBuilder(text ?: "")
        LinkifyCompat.addLinks(builder, Linkify.WEB_URLS)
        setClickableSpan(textView, builder, source)
    }

    /**
     * Shows [builder] in [textView]; opening one of its links tells the host app (a message link
     * click) and opens the link. [source] tells in the log where the link was shown.
     */
    @JvmStatic
    fun setClickableSpan(textView: TextView, builder: SpannableStringBuilder, source: String?) {
        builder.getSpans(0, builder.length, URLSpan::class.java).forEach { urlSpan ->
            val start = builder.getSpanStart(urlSpan)
            val end = builder.getSpanEnd(urlSpan)
            val url = urlSpan.url
            builder.removeSpan(urlSpan)
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    Logger.d("Link opened from %s", source)
                    UjetEventNotificationManager.notifyMessageLinkClicked(
                        EventNotificationDataHelper.generateLinkClickedEventData(UjetEventType.MessageLinkClicked, url))
                    try {
                        widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: android.content.ActivityNotFoundException) {
                        Logger.w("No activity to open %s", url)
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = builder
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.isClickable = true
    }
}
