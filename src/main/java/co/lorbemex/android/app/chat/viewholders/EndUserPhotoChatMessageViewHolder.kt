/*
 * Binds a photo message sent by the end user into a chat row inflated from
 * ujet_view_chat_message_photo. The holder is built once with the adapter, activity and style, and
 * bind then runs for each message it shows. bind styles the avatar and the bubble container, then
 * hands the thumbnail filename and a bubble-matched corner radius to the image view. Last, it
 * wires the timestamp, the resend controls and the accessibility role. Each view is looked up
 * again from itemView on every call, and styling reads configuration.stylesOptions and style from
 * the base class.
 */
package co.lorbemex.android.app.chat.viewholders

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.commons.domain.chat.message.EndUserPhotoChatMessage
import co.lorbemex.android.commons.extensions.loadOrSetInvisible
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.util.StyleUtil

internal class EndUserPhotoChatMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    activity: FragmentActivity,
    ujetStyle: UjetStyle
) : MediaChatMessageViewHolder(
    adapter, activity, ujetStyle,
    inflate(
        activity.applicationContext, parent,
        R.layout.ujet_view_chat_message_photo
    )
) {

    /**
     * Only the consumer bubble settings are read. If stylesOptions or any link in the chain is
     * null, bubbleStyle is null and every styling call gets nulls. applyDefaultStyle still
     * receives the end-user drawable, the top bubble tint and a 55 dp start margin.
     */
    fun bind(message: EndUserPhotoChatMessage, showAvatar: Boolean, showTimestamp: Boolean) {
        styleEndUserAvatar(itemView, showAvatar)
        val contents = itemView.findViewById<LinearLayout>(R.id.chat_contents_container)
        val stylesOptions = configuration.stylesOptions
        val bubbleStyle = stylesOptions?.chatStyles?.consumerMessageBubbles
        StyleUtil.applyDefaultStyle(
            context = context,
            ujetStyle = style,
            containerLayout = contents,
            backgroundColorName = bubbleStyle?.backgroundColor,
            radiusValue = bubbleStyle?.cornerRadius,
            borderStyle = bubbleStyle?.border,
            drawable = ContextCompat.getDrawable(context, R.drawable.ujet_chat_message_background_end_user),
            tintIntValue = style.chatEndUserMessageTopBubbleColor,
            paramsForeDefaultStyle = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { this.marginStart = style.dpToPx(55f).toInt() }
        )
        val imageView = itemView.findViewById<ImageView>(R.id.photo_image_view)
        // A missing radius, or one that is zero or below, becomes 0 and so falls through to the
        // dimension resource. A configured radius of 8 instead goes through dpToPx and is
        // truncated to Int.
        val bubbleCornerRadius = bubbleStyle?.cornerRadius?.toFloat() ?: 0f
        // A configured corner radius takes precedence over the default chat corner radius
        val imageCornerRadius = if (bubbleCornerRadius > 0) style.dpToPx(bubbleCornerRadius).toInt()
        else getDimension(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_chat_corner_radius)
        imageView.loadOrSetInvisible(message.thumbnailFilename, imageCornerRadius)
        StyleUtil.updateBackgroundStyle(
            imageView,
            bubbleStyle?.backgroundColor, bubbleStyle?.cornerRadius, bubbleStyle?.border
        )
        // The same itemView timestamp and resend_message views found here are passed again below,
        // so the accessibility text sees the state these two calls set.
        bindTimestamp(itemView, message, showTimestamp)
        bindResendButton(message, itemView.findViewById(R.id.btn_send_failed),
            itemView.findViewById(R.id.resend_message))
        val role = context.getString(R.string.ujet_chat_mobile_user)
        AccessibilityUtil.addChatUserRole(role, imageView,
            timestamp = itemView.findViewById(R.id.timestamp),
            seenTime = itemView.findViewById(R.id.resend_message),
            imageType = context.getString(R.string.ujet_chat_type_image),
            hasImage = true, key = adapterPosition)
    }
}
