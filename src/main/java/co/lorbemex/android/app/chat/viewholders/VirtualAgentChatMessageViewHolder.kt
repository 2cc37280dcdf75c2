/*
 * Binds one virtual agent text message into the shared agent message layout. bind picks the bubble
 * background first: when no configured agent bubble style is usable, it sets the virtual agent
 * drawable tinted with the style's bubble colour. It then styles the text, fills it as markdown or
 * plain text, and passes the configured font, background, radius and border to StyleUtil. It ends
 * with the timestamp, the base holder's grouping style and the accessibility role.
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
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentChatMessage
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil
import cx.ujet.android.markdown.widgets.MarkdownTextView

/**
 * View holder for a virtual agent's text message (quick reply messages included; their buttons
 * are shown by the input bar). It shares the agent message layout and uses the virtual agent
 * bubble colors.
 */
internal class VirtualAgentChatMessageViewHolder(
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
    /**
     * isFirstInGroup and isLastInGroup go to styleAgentMessage, showTimestamp to bindTimestamp,
     * and useMarkdown picks MarkdownUtil over plain text.
     */
    fun bind(
        message: VirtualAgentChatMessage,
        isFirstInGroup: Boolean,
        isLastInGroup: Boolean,
        showTimestamp: Boolean,
        useMarkdown: Boolean
    ) {
        val messageView = itemView.findViewById<MarkdownTextView>(R.id.message)
        // Any level of the agent bubble settings may be absent; each value below is then null and
        // is passed on as null.
        val ujetChatStyle = configuration.stylesOptions?.chatStyles?.agentMessageBubbles
        val backgroundStyle = ujetChatStyle?.backgroundColor
        val cornerRadius = ujetChatStyle?.cornerRadius
        val border = ujetChatStyle?.border

        // The holder falls back to its own drawable only when StyleUtil reports no usable
        // configured background.
        if (!StyleUtil.isBackgroundStyleAvailable(context, backgroundStyle, cornerRadius, border)) {
            messageView.background = ContextCompat.getDrawable(context, R.drawable.ujet_chat_message_background_virtual_agent)
            // SRC_IN keeps the drawable's shape and replaces its colour with the virtual agent
            // bubble colour.
            messageView.background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                style.chatVirtualAgentMessageBubbleColor,
                BlendModeCompat.SRC_IN
            )
            // The cast yields null when the drawable is not a GradientDrawable.
            StyleUtil.applyCornerRadiusToDefaultStyle(
                radiusValue = cornerRadius,
                defaultDrawable = messageView.background as? GradientDrawable
            )
        }

        UjetViewStyler.styleRemoteChatText(style, messageView)
        UjetViewStyler.styleRemoteChatLinkText(style, messageView)

        if (useMarkdown) {
            MarkdownUtil.setMessageText(
                context = context,
                messageTextView = messageView,
                messageText = message.message
            )
        } else {
            messageView.text = message.message
        }

        // The configured font and background run after the default drawable and text styling
        // above.
        StyleUtil.updateFontStyle(context, messageView, ujetChatStyle?.font, style)
        StyleUtil.updateBackgroundStyle(messageView, backgroundStyle, cornerRadius, border)

        bindTimestamp(itemView, message, showTimestamp)
        styleAgentMessage(itemView, message, isFirstInGroup, isLastInGroup)

        AccessibilityUtil.addChatUserRole(
            userRole = context.getString(R.string.ujet_chat_virtual_agent),
            mainContainer = itemView.findViewById(R.id.main_container),
            textView = messageView,
            timestamp = itemView.findViewById<TextView>(R.id.timestamp),
            key = adapterPosition
        )
    }
}
