/*
 * Binds an end-user video message into a chat row from ujet_view_chat_message_video, showing the
 * video's thumbnail rather than the video itself. The adapter creates the holder with its activity
 * and style, then calls bind for every message placed in it. The bind steps run in a fixed order:
 * avatar, bubble container, thumbnail with its rounded corners, the timestamp and resend views,
 * and finally the accessibility role labelled as a video.
 */
package co.lorbemex.android.app.chat.viewholders

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.commons.domain.chat.message.VideoChatMessage
import co.lorbemex.android.commons.extensions.loadOrSetInvisible
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.util.StyleUtil

internal class EndUserVideoChatMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    activity: FragmentActivity,
    ujetStyle: UjetStyle
) : MediaChatMessageViewHolder(
    adapter, activity, ujetStyle,
    inflate(activity, parent, R.layout.ujet_view_chat_message_video)
) {

    /**
     * bubbleStyle comes from the consumer bubbles, as for photos. A null anywhere in stylesOptions
     * leaves applyDefaultStyle with only its drawable, tint and 55 dp start margin to work from.
     */
    fun bind(message: VideoChatMessage, showAvatar: Boolean, showTimestamp: Boolean) {
        styleEndUserAvatar(itemView, showAvatar)
        val contents = itemView.findViewById<LinearLayout>(R.id.chat_contents_container)
        val stylesOptions = configuration.stylesOptions
        val bubbleStyle = stylesOptions?.chatStyles?.consumerMessageBubbles
        StyleUtil.applyDefaultStyle(
            context = context,
            ujetStyle = style,
            containerLayout = contents,
            radiusValue = bubbleStyle?.cornerRadius,
            borderStyle = bubbleStyle?.border,
            backgroundColorName = bubbleStyle?.backgroundColor,
            drawable = ContextCompat.getDrawable(context, R.drawable.ujet_chat_message_background_end_user),
            tintIntValue = style.chatEndUserMessageTopBubbleColor,
            paramsForeDefaultStyle = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { this.marginStart = style.dpToPx(55f).toInt() }
        )
        val imageView = itemView.findViewById<ImageView>(R.id.video_image_view)
        // Any radius above 0 is used after dpToPx and truncation. Null, 0 or a negative value
        // gives 0 here, so the ujet_chat_corner_radius dimension is used instead.
        val bubbleCornerRadius = bubbleStyle?.cornerRadius?.toFloat() ?: 0f
        // A configured corner radius takes precedence over the default chat corner radius
        val imageCornerRadius = if (bubbleCornerRadius > 0) style.dpToPx(bubbleCornerRadius).toInt()
        else getDimension(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_chat_corner_radius)
        imageView.loadOrSetInvisible(message.thumbnailFilename, imageCornerRadius)
        StyleUtil.updateBackgroundStyle(
            imageView,
            bubbleStyle?.backgroundColor, bubbleStyle?.cornerRadius, bubbleStyle?.border
        )
        bindTimestamp(itemView, message, showTimestamp)
        bindResendButton(message, itemView.findViewById(R.id.btn_send_failed),
            itemView.findViewById(R.id.resend_message))
        val role = context.getString(R.string.ujet_chat_mobile_user)
        // videoType and hasVideo are passed in place of the photo holder's image arguments, and
        // adapterPosition is the key this row's accessibility data is filed under.
        AccessibilityUtil.addChatUserRole(role, imageView,
            timestamp = itemView.findViewById(R.id.timestamp),
            seenTime = itemView.findViewById(R.id.resend_message),
            videoType = context.getString(R.string.ujet_chat_type_video),
            hasVideo = true, key = adapterPosition)
    }

}
