/*
 * Renders an agent greeting in a chat row laid out from ujet_view_chat_message_greeting. bind
 * reads the agent bubble settings from configuration and styles the message text view, falling
 * back to a tinted agent drawable when those settings are unusable. It then sets the text, either
 * through markdown or as plain text. Next it applies the font, background and border padding, then
 * formats the timestamp and agent avatar. Finally it records the timestamp text size for
 * large-text mode and adds the accessibility role.
 */
package co.lorbemex.android.app.chat.viewholders

import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.app.chat.MarkdownUtil
import co.lorbemex.android.commons.domain.chat.message.GreetingChatMessage
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil
import cx.ujet.android.markdown.widgets.MarkdownTextView

internal class GreetingChatMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    activity: FragmentActivity,
    ujetStyle: UjetStyle
) : ChatMessageViewHolder(
    adapter, activity.applicationContext, ujetStyle,
    inflate(
        activity, parent,
        R.layout.ujet_view_chat_message_greeting
    )
) {

    fun bind(message: GreetingChatMessage, showAvatar: Boolean, showTimestamp: Boolean, renderMarkdown: Boolean) {
        val textView: MarkdownTextView = itemView.findViewById(R.id.message)
        val stylesOptions = configuration.stylesOptions
        val bubbleStyle = stylesOptions?.chatStyles?.agentMessageBubbles
        // The default drawable is set only when isBackgroundStyleAvailable rejects the configured
        // values. The SRC_IN filter keeps the drawable's shape but paints it entirely in
        // chatHumanAgentMessageBubbleColor. updateBackgroundStyle below still runs in both cases.
        if (!StyleUtil.isBackgroundStyleAvailable(
            context,
            bubbleStyle?.backgroundColor,
            bubbleStyle?.cornerRadius,
            bubbleStyle?.border
        )) {
            textView.background = ContextCompat.getDrawable(
                context,
                R.drawable.ujet_chat_message_background_agent
            )
            val drawable = textView.background
            drawable.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    style.chatHumanAgentMessageBubbleColor, BlendModeCompat.SRC_IN
                )
            )
        }
        // These default remote-chat text and link styles run before the text is set and before
        // updateFontStyle, so a font from the bubble style is applied last.
        UjetViewStyler.styleRemoteChatText(style, textView)
        UjetViewStyler.styleRemoteChatLinkText(style, textView)
        if (renderMarkdown) {
            MarkdownUtil.setMessageText(context, textView, message.message)
        } else {
            textView.setText(message.message)
        }
        StyleUtil.updateFontStyle(context, textView, bubbleStyle?.font, style)
        StyleUtil.updateBackgroundStyle(
            textView, bubbleStyle?.backgroundColor,
            bubbleStyle?.cornerRadius, bubbleStyle?.border
        )
        // A null result counts as 0. The padding is added on top of whatever padding the view
        // already has on each side, so a start padding of 12 with a text padding of 4 becomes 16.
        val textPadding = StyleUtil.getTextPaddingWithInBorder(context,
            bubbleStyle?.cornerRadius, bubbleStyle?.border
        )?: 0
        textView.setPaddingRelative(
            textView.paddingStart + textPadding, textView.paddingTop + textPadding,
            textView.paddingEnd + textPadding, textView.paddingBottom + textPadding
        )
        formatTimestamp(itemView.findViewById(R.id.timestamp), message.timestamp)
        styleAgentMessage(itemView, message, showAvatar, showTimestamp)

        // chatTimestampFontSize is held on ResizeTextAccessibilityUtil, not on this holder. The
        // value is therefore shared, and the latest greeting bound in large-text mode sets it.
        if (ResizeTextAccessibilityUtil.isLargeTextAccessibilityEnabled(context)) {
            ResizeTextAccessibilityUtil.chatTimestampFontSize =
                itemView.findViewById<TextView>(R.id.timestamp).textSize
        }
        AccessibilityUtil.addChatUserRole(userRole = message.userRole,
            mainContainer = itemView.findViewById(R.id.main_container),
            textView = textView,
            timestamp = itemView.findViewById(R.id.timestamp),
            key = adapterPosition)
    }

}
