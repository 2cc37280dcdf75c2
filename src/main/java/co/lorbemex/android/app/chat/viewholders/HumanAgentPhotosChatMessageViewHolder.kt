/*
 * Renders one human-agent message that carries photos. Each bind first hides the row and stops
 * early for messages marked invisible. Otherwise it builds a fresh AttachmentsAdapter over the
 * message's media files, using a grid of at most three columns whose size is set by ChatMediaUtil.
 * The download icon is wired to show progress for every photo in the message, and then timestamp,
 * grouping style and bindMediaFiles finish the row using the stored lifecycleOwner.
 */
package co.lorbemex.android.app.chat.viewholders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.AttachmentsAdapter
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.app.chat.ChatMediaUtil
import co.lorbemex.android.commons.domain.chat.message.HumanAgentPhotoChatMessage
import co.lorbemex.android.ui.style.UjetStyle

/**
 * The lifecycleOwner is kept only for the bindMediaFiles call at the end of bind, and the layout
 * is inflated with the application context.
 */
internal class HumanAgentPhotosChatMessageViewHolder(
    adapter: ChatAdapterInteractor,
    parent: ViewGroup,
    activity: FragmentActivity,
    ujetStyle: UjetStyle,
    val lifecycleOwner: LifecycleOwner
) : MediaChatMessageViewHolder(
    adapter,
    activity,
    ujetStyle,
    BaseChatMessageViewHolder.inflate(activity.applicationContext, parent, R.layout.ujet_view_chat_message_human_agent_photos)
) {
    /**
     * Null until the first bind, then replaced by a new adapter on each bind.
     */
    var attachmentsAdapter: AttachmentsAdapter? = null

    fun bind(
        message: HumanAgentPhotoChatMessage,
        isFirstInGroup: Boolean,
        isLastInGroup: Boolean,
        showTimestamp: Boolean
    ) {
        val mainContainer = itemView.findViewById<RelativeLayout>(R.id.main_container)
        // Hiding before the visibility check keeps a recycled row from still showing an earlier
        // message when this one is invisible.
        mainContainer.visibility = View.GONE
        if (!message.isVisible) return

        val itemClickListener = adapter.itemClickListener
        val ujetChatStyle = configuration.stylesOptions?.chatStyles?.agentMessageBubbles
        val cornerRadius = ujetChatStyle?.cornerRadius
        // A non-numeric cornerRadius string makes toFloat throw NumberFormatException.
        val value = cornerRadius?.toFloat() ?: 0f
        // For example, "8" becomes style.dpToPx(8f). A missing, zero or negative radius yields
        // 16f, which is used without dp conversion.
        val bubbleCornerRadius = if (value > 0) style.dpToPx(value) else 16f

        ChatMediaUtil.showDownloadIcon(itemView)
        // The same computed value is passed both as the adapter's mediaMode and to
        // setupGridLayoutSize.
        val itemTopMargin = ChatMediaUtil.calculateGridColumnWidth(context, message.mediaFiles)

        val recyclerView = itemView.findViewById<RecyclerView>(R.id.photos_recycler_view)

        attachmentsAdapter = AttachmentsAdapter(
            context = recyclerView.context,
            mediaFiles = message.mediaFiles,
            scale = bubbleCornerRadius,
            timestamp = itemView.findViewById(R.id.timestamp),
            clickCallback = PhotoClickCallback(itemClickListener, message),
            showControls = false,
            mediaMode = itemTopMargin
        )

        recyclerView.adapter = attachmentsAdapter
        // At most three photos per row
        val spanCount = if (message.mediaFiles.size >= 3) 3 else message.mediaFiles.size
        // For example, five photos give 3 columns and two photos give 2. An empty list gives 0,
        // which GridLayoutManager rejects with IllegalArgumentException.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, spanCount)

        ChatMediaUtil.setupGridLayoutSize(recyclerView, message.mediaFiles, itemTopMargin)

        itemView.findViewById<ImageView>(R.id.download_attachment_icon)?.let {
            // Tapping the icon shows download progress for all of the message's photos, using the
            // adapterPosition read at tap time and "photo" as the media type.
            ChatMediaUtil.setupDownloadIconClickListener(view = it, ujetStyle = style) {
                ChatMediaUtil.showDownloadProgress(
                    itemView = itemView,
                    themeColor = style.colorPrimary,
                    itemClickListener = itemClickListener,
                    mediaFiles = message.mediaFiles,
                    index = adapterPosition,
                    mediaType = "photo"
                )
            }
            it.contentDescription = it.context.getString(R.string.ujet_chat_save_image_accessibility)
        }

        bindTimestamp(itemView, message, showTimestamp)
        styleAgentMessage(itemView, message, isFirstInGroup, isLastInGroup)
        // This receives the adapter created in this bind, together with the main container that
        // was hidden at the start.
        bindMediaFiles(lifecycleOwner, mainContainer, recyclerView, message.mediaFiles, attachmentsAdapter)
    }
}
