/*
 * Renders one human-agent text message into a chat row, all within bindHumanAgentMessage. The
 * bubble background comes from configuration.stylesOptions: when StyleUtil reports no usable
 * custom style, a bundled drawable is tinted with the style's agent bubble colour instead. The
 * text is then set as plain text or as markdown, and font, custom background, timestamp, grouping
 * and border padding are applied on top. Last, the row is labelled for accessibility. The context,
 * style, configuration and adapter members it reads come from ChatMessageViewHolder.
 */
package co.lorbemex.android.app.chat.viewholders

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.app.chat.MarkdownUtil
import co.lorbemex.android.commons.domain.chat.message.HumanAgentChatMessage
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil
import cx.ujet.android.markdown.widgets.MarkdownTextView

/**
 * Inflates the row from the activity but hands only the application context to the parent holder.
 */
internal class HumanAgentChatMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    activity: FragmentActivity,
    ujetStyle: UjetStyle
) : ChatMessageViewHolder(
    adapter,
    activity.applicationContext,
    ujetStyle,
    BaseChatMessageViewHolder.inflate(activity, parent, R.layout.ujet_view_chat_message_human_agent)
) {
    fun bindHumanAgentMessage(
        message: HumanAgentChatMessage,
        isFirstInGroup: Boolean,
        isLastInGroup: Boolean,
        showTimestamp: Boolean,
        useMarkdown: Boolean
    ) {
        val messageView = itemView.findViewById<MarkdownTextView>(R.id.message)
        val ujetChatStyle = configuration.stylesOptions?.chatStyles?.agentMessageBubbles
        val backgroundStyle = ujetChatStyle?.backgroundColor
        val cornerRadius = ujetChatStyle?.cornerRadius
        val border = ujetChatStyle?.border
        val isBackgroundStyleAvailable = StyleUtil.isBackgroundStyleAvailable(
            context, backgroundStyle, cornerRadius, border
        )

        // Fallback path: the default agent bubble drawable is tinted with SRC_IN, so its shape and
        // alpha stay while its colour becomes chatHumanAgentMessageBubbleColor.
        if (!isBackgroundStyleAvailable) {
            messageView.background = ContextCompat.getDrawable(context, R.drawable.ujet_chat_message_background_agent)
            messageView.background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                style.chatHumanAgentMessageBubbleColor,
                BlendModeCompat.SRC_IN
            )

            // The safe cast passes null when the loaded drawable is not a GradientDrawable, and
            // the configured radius may be null too.
            StyleUtil.applyCornerRadiusToDefaultStyle(
                radiusValue = ujetChatStyle?.cornerRadius,
                defaultDrawable = messageView.background as? GradientDrawable
            )
        }

        UjetViewStyler.styleRemoteChatText(style, messageView)
        UjetViewStyler.styleRemoteChatLinkText(style, messageView)

        // With markdown off, the raw message string is shown exactly as received.
        if (useMarkdown) {
            MarkdownUtil.setMessageText(
                context = context,
                messageTextView = messageView,
                messageText = message.message
            )
        } else {
            messageView.text = message.message
        }

        // Font and custom background are applied after the text and the remote-chat styling, so
        // their settings win where they overlap; updateBackgroundStyle is called on both branches
        // of the fallback check.
        StyleUtil.updateFontStyle(context, messageView, ujetChatStyle?.font, style)
        StyleUtil.updateBackgroundStyle(messageView, backgroundStyle, cornerRadius, border)

        bindTimestamp(itemView, message, showTimestamp)
        styleAgentMessage(itemView, message, isFirstInGroup, isLastInGroup)

        // A null inset from the helper counts as 0, which leaves the padding unchanged.
        val withInBorder = StyleUtil.getTextPaddingWithInBorder(context, cornerRadius, border) ?: 0

        // The inset is added to whatever padding the view has right now on every side; for
        // example, 12 px start padding with a 4 px inset becomes 16 px.
        messageView.setPaddingRelative(
            messageView.paddingStart + withInBorder,
            messageView.paddingTop + withInBorder,
            messageView.paddingEnd + withInBorder,
            messageView.paddingBottom + withInBorder
        )

        val contentDescription = context.getString(R.string.ujet_chat_human_agent)

        // The current adapterPosition is passed as the key, together with the row's container,
        // text and timestamp views.
        AccessibilityUtil.addChatUserRole(
            userRole = contentDescription,
            mainContainer = itemView.findViewById(R.id.main_container),
            textView = messageView,
            timestamp = itemView.findViewById<TextView>(R.id.timestamp),
            key = adapterPosition
        )
    }
}
