/*
 * Binds a centered system notification message. The text is styled and then rendered as markdown
 * when virtual agent support is on, or parsed as HTML otherwise. Next, the system-message style
 * from the configuration sets the font, background and extra padding inside the border. Finally
 * the accessibility action is updated and the rendered text is passed for an announcement tied to
 * this adapter position.
 */
package co.lorbemex.android.app.chat.viewholders

import androidx.core.text.HtmlCompat

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager

import androidx.fragment.app.FragmentActivity

import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.app.chat.MarkdownUtil
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil

import cx.ujet.android.markdown.widgets.MarkdownTextView

/**
 * Notification Message ViewHolder
 */
internal class NotificationChatMessageViewHolder(
  adapter: ChatAdapterInteractor,
  parent: ViewGroup,
  activity: FragmentActivity,
  ujetStyle: UjetStyle
) :
  ChatMessageViewHolder(
    adapter, activity.applicationContext, ujetStyle,
    inflate(activity, parent, R.layout.ujet_view_chat_message_notification)
  ) {

  fun bindMessage(message: String, isVirtualAgentSupport: Boolean) {
    val messageView = itemView.findViewById<MarkdownTextView>(R.id.message)
    UjetViewStyler.styleSecondaryText(style, messageView)
    UjetViewStyler.styleSecondaryLinkText(style, messageView)
    UjetViewStyler.overrideTypeface(style, messageView)
    messageView.gravity = Gravity.CENTER
    // With virtual agent support the text is rendered as markdown in remote-chat styling.
    // Otherwise it is read as HTML.
    if (isVirtualAgentSupport) {
      UjetViewStyler.styleRemoteChatText(style, messageView)
      UjetViewStyler.styleRemoteChatLinkText(style, messageView)
      MarkdownUtil.setMessageText(
        this.context,
        messageView,
        message
      )
    } else {
      messageView.text = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    // Every field may be null; the StyleUtil calls receive the nulls as they are.
    val notificationStyle = configuration.stylesOptions?.chatStyles?.systemMessages
    StyleUtil.updateFontStyle(context, messageView, notificationStyle?.font, this.style)
    StyleUtil.updateBackgroundStyle(
      textView = messageView,
      backgroundColor = notificationStyle?.backgroundColor,
      radius = notificationStyle?.cornerRadius,
      borderStyle = notificationStyle?.border,
    )
    // When no inner padding applies, 0 is used so the padding step below leaves the view
    // unchanged.
    val textPadding: Int = StyleUtil.getTextPaddingWithInBorder(
      context,
      radius = notificationStyle?.cornerRadius,
      borderStyle = notificationStyle?.border,
    ) ?: 0

    // The extra padding is added to the view's current padding rather than replacing it. For
    // example, a start padding of 8 and a textPadding of 4 give 12.
    messageView.setPaddingRelative(
      messageView.paddingStart + textPadding,
      messageView.paddingTop + textPadding,
      messageView.paddingEnd + textPadding,
      messageView.paddingBottom + textPadding
    )

    // Dynamically set accessibility action
    AccessibilityUtil.updateAccessibilityAction(messageView, true, null)
    val accessibilityManager =
      context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    // Receives the displayed text after markdown or HTML rendering, not the raw message string,
    // together with the current adapter position.
    AccessibilityUtil.invokeAnnouncementOnce(
      accessibilityManager,
      this.adapterPosition, messageView.text.toString()
    )
  }
}
