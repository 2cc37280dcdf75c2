/*
 * Binds a document attachment sent by the end user. It styles the document container as an
 * end-user bubble, styles the file name and wires the resend controls. It then hands the shared
 * document binding to setupDocumentViewCommonAttributes and finally sets TalkBack roles. There is
 * no separate message view, so the bubble styling goes on the document container itself.
 */
package co.lorbemex.android.app.chat.viewholders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.commons.domain.chat.message.EndUserDocumentChatMessage
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.modulemanager.common.ui.domain.ConsumerMessageStyle
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.StyleUtil

internal class EndUserDocumentChatMessageViewHolder internal constructor(
    adapter: ChatAdapterInteractor, parent: ViewGroup,
    activity: FragmentActivity, ujetStyle: UjetStyle
) : DocumentChatMessageViewHolder(
    adapter,
        activity,
        ujetStyle,
        inflate(
            activity, parent,
            R.layout.ujet_view_chat_message_end_user_document
        )
) {

    /**
     * showName is what styleEndUserAvatar receives below. The other flags pass through to the
     * shared setup.
     */
    internal fun bindDocumentMessage(
        message: EndUserDocumentChatMessage,
        showAvatar: Boolean,
        showName: Boolean,
        showTimestamp: Boolean
    ) {

        styleEndUserAvatar(itemView, showName)

        val documentContainer = itemView.findViewById<View>(R.id.document_container)

        val consumerMessageBubbles: ConsumerMessageStyle? = configuration.stylesOptions?.chatStyles?.consumerMessageBubbles

        val drawable = ContextCompat.getDrawable(
            context,
            R.drawable.ujet_chat_message_background_end_user
        )

        val param = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = style.dpToPx(55f).toInt()
        }

        // The default bubble is applied first and updateBackgroundStyle second. Any configured
        // colour, corner radius and border are therefore the last ones applied to the container.
        StyleUtil.applyDefaultStyle(context, style, documentContainer,
                consumerMessageBubbles?.backgroundColor, consumerMessageBubbles?.cornerRadius, consumerMessageBubbles?.border, drawable,
                style.chatEndUserMessageTopBubbleColor, param)

        StyleUtil.updateBackgroundStyle(documentContainer, consumerMessageBubbles?.backgroundColor, consumerMessageBubbles?.cornerRadius,
           consumerMessageBubbles?.border)

        val fileName = itemView.findViewById<TextView>(R.id.file_name)
        UjetViewStyler.styleLocalChatText(style, fileName)

        val sendFailedButton =
            itemView.findViewById<ImageButton>(R.id.btn_send_failed)
        val resendMessage = itemView.findViewById<TextView>(R.id.resend_message)
        bindResendButton(message, sendFailedButton, resendMessage)

        // Passes null as agentName and keeps the no-op download callback. This call runs after the
        // styling above, so the text colour and typeface it sets on the file name are the last
        // ones applied.
        setupDocumentViewCommonAttributes(
            itemView, message,
                null, showAvatar, showName, showTimestamp
        )

        // Talkback updates
        val chatUserName = context.getString(R.string.ujet_chat_mobile_user)
        // Uses the same TalkBack grouping as the text holder, with the document type string added.
        // The remaining literal arguments are passed as they stand.
        AccessibilityUtil.addChatUserRole(
            chatUserName, documentContainer, fileName,
            itemView.findViewById(R.id.timestamp),
            itemView.findViewById(R.id.resend_message),
            context.getString(R.string.ujet_chat_type_document),
            "", "", false, false, true, true,
            key = adapterPosition
        )
    }
}
