/*
 * Binds a text message sent by the end user: avatar, bubble background and spacing, markdown text
 * and font, timestamp, send-failed and resend controls, and TalkBack roles. The bubble look comes
 * from the default end-user drawable and colour, or from the consumer bubble settings in chat
 * styles when they exist. The flag returned by StyleUtil.applyDefaultStyle decides whether extra
 * text padding is added. The base class receives the application context rather than the activity.
 */
package co.lorbemex.android.app.chat.viewholders

import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.app.chat.MarkdownUtil
import co.lorbemex.android.commons.domain.chat.message.EndUserChatMessage
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.modulemanager.common.ui.domain.ConsumerMessageStyle
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil
import cx.ujet.android.markdown.widgets.MarkdownTextView

internal class EndUserChatMessageViewHolder internal constructor(
    adapter: ChatAdapterInteractor, parent: ViewGroup,
    activity: FragmentActivity, ujetStyle: UjetStyle
) : ChatMessageViewHolder(
       adapter,
       activity.applicationContext,
        ujetStyle,
        inflate(
            activity, parent,
            R.layout.ujet_view_chat_message_end_user
        )
) {

    /**
     * Runs on every bind. Each view is looked up again by id on each call.
     */
    fun bindMessage(
        message: EndUserChatMessage,
        showAvatar: Boolean,
        showTimestamp: Boolean
    ) {

        styleEndUserAvatar(itemView, showAvatar)

        // This is null when the configuration lacks style options, chat styles or a consumer
        // bubble style. Every value read from it below is then null.
        val consumerMessageBubbles: ConsumerMessageStyle? = configuration.stylesOptions?.chatStyles?.consumerMessageBubbles
        val mainContainer =
            itemView.findViewById<LinearLayout>(R.id.main_container)
        mainContainer.setPaddingRelative(
            style.dpToPx(18f).toInt(), 0,
            style.dpToPx(18f).toInt(), style.dpToPx(12f).toInt()
        )

        val container =
            itemView.findViewById<LinearLayout>(R.id.chat_contents_container)
        val messageView = itemView.findViewById<MarkdownTextView>(R.id.message)

        val drawable = ContextCompat.getDrawable(
            context,
            R.drawable.ujet_chat_message_background_end_user
        )

        val param = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = style.dpToPx(55f).toInt()
        }

        // The returned flag gates the padding step below. param carries a 55 dp start margin for
        // the contents container.
        var wasDefaultStyleApplied = StyleUtil.applyDefaultStyle(context, style, container,
                consumerMessageBubbles?.backgroundColor, consumerMessageBubbles?.cornerRadius, consumerMessageBubbles?.border, drawable,
                style.chatEndUserMessageTopBubbleColor, param)

        UjetViewStyler.styleLocalChatText(style, messageView)
        UjetViewStyler.styleLocalChatLinkText(style, messageView)
        MarkdownUtil.setMessageText(
                context, messageView, message.message
        )

        // These calls run after the default text styling. The font and background from the
        // consumer bubble settings are therefore the last ones applied to the message view.
        StyleUtil.updateFontStyle(context, messageView, consumerMessageBubbles?.font, style)
        StyleUtil.updateBackgroundStyle(messageView, consumerMessageBubbles?.backgroundColor, consumerMessageBubbles?.cornerRadius,
           consumerMessageBubbles?.border)

        // Custom bubble styles need extra padding so the text stays inside the border
        if (!wasDefaultStyleApplied) {
            // A null result counts as 0. The padding is added to the view's current padding: with
            // 12 px on each side and a result of 8, every side becomes 20 px.
            val textPadding = StyleUtil.getTextPaddingWithInBorder(context, consumerMessageBubbles?.cornerRadius, consumerMessageBubbles?.border) ?: 0
            messageView.setPaddingRelative(messageView.paddingStart + textPadding,
                    messageView.paddingTop + textPadding,
                    messageView.paddingEnd + textPadding,
                    messageView.paddingBottom + textPadding)
        }

        bindTimestamp(itemView, message, showTimestamp)

        // Send Failed button and resend message.
        val sendFailedButton =
            itemView.findViewById<ImageButton>(R.id.btn_send_failed)
        val resendMessage =
            itemView.findViewById<TextView>(R.id.resend_message)
        bindResendButton(message, sendFailedButton, resendMessage)

        // Talkback updates
        val chatUserName = context.getString(R.string.ujet_chat_mobile_user)
        // Groups the container, message, timestamp and resend views under the mobile user name for
        // TalkBack, keyed by the holder's adapterPosition.
        AccessibilityUtil.addChatUserRole(
            chatUserName, mainContainer, messageView,
            itemView.findViewById(R.id.timestamp),
            itemView.findViewById(R.id.resend_message), key = adapterPosition
        )
    }
}
