/*
 * Binds a human agent's chat message that carries videos into a grid of attachments. bindVideos
 * hides the main container and stops early for invisible messages. Otherwise it builds a fresh
 * AttachmentsAdapter and GridLayoutManager over the message's media files, wires the download
 * icon, and applies timestamp and agent-bubble styling. It ends by calling the base class's
 * bindMediaFiles, which loads the bitmaps and reveals the container in its callback. The adapter
 * is kept in attachmentsAdapter so that callback can update it.
 */
package co.lorbemex.android.app.chat.viewholders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.lorbemex.android.R
import co.lorbemex.android.app.chat.AttachmentsAdapter
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.app.chat.ChatMediaUtil
import co.lorbemex.android.commons.domain.chat.message.HumanAgentVideoChatMessage
import co.lorbemex.android.modulemanager.common.ui.domain.AgentMessageStyle
import co.lorbemex.android.ui.style.UjetStyle

/**
 * Human Agent Videos Message ViewHolder
 */
internal class HumanAgentVideosChatMessageViewHolder(
  adapter: ChatAdapterInteractor,
  parent: ViewGroup,
  activity: FragmentActivity,
  ujetStyle: UjetStyle,
  lifecycleOwner: LifecycleOwner,
) : MediaChatMessageViewHolder(
  adapter,
  activity,
  ujetStyle,
  inflate(activity, parent, R.layout.ujet_view_chat_message_human_agent_videos)
) {

  /**
   * Replaced by a new adapter on every bindVideos call and null until the first bind.
   */
  @JvmField
  var attachmentsAdapter: AttachmentsAdapter? = null
  /**
   * Handed to bindMediaFiles, which passes it on to ChatMediaUtil.loadBitmapFromCacheFile.
   */
  @JvmField
  val lifecycleOwner: LifecycleOwner = lifecycleOwner

  fun bindVideos(
    message: HumanAgentVideoChatMessage,
    firstInGroup: Boolean,
    lastInGroup: Boolean,
    shouldShowTimestamp: Boolean,
  ) {
    val content = itemView.findViewById<RelativeLayout>(R.id.main_container)
    // Hidden first so a recycled view does not show the previous message's videos. For visible
    // messages it becomes visible again only inside the bitmap callback of bindMediaFiles, so
    // invisible messages stay hidden after the early return.
    content.visibility = View.GONE

    if (!message.isVisible) {
      return
    }

    val listener = adapter.itemClickListener

    // Media style
    val messageBubbleStylesOptions: AgentMessageStyle?
    val agentMessageBubbleStyles =
      configuration.stylesOptions?.chatStyles?.agentMessageBubbles

    messageBubbleStylesOptions = agentMessageBubbleStyles
    val cornerRadius = messageBubbleStylesOptions?.cornerRadius?.toFloat() ?: 0f
    // A positive configured radius is treated as dp and converted to px; a zero or missing one
    // falls back to 16f, which is used without conversion. For example, 8 becomes
    // style.dpToPx(8f), while 0 gives 16f.
    val messageBubbleCornerRadius = if (cornerRadius > 0f) {
      style.dpToPx(cornerRadius)
    } else 16f

    ChatMediaUtil.showDownloadIcon(itemView)
    val videoWidth = ChatMediaUtil.calculateGridColumnWidth(context, message.mediaFiles)

    // Bind video
    val recyclerView = itemView.findViewById<RecyclerView>(R.id.videos_recycler_view)
    val itemContext = recyclerView.context
    val mediaFiles = message.mediaFiles
    val timestamp = itemView.findViewById<TextView>(R.id.timestamp)
    val itemClickCallback = AttachmentClickCallback(listener, message)
    val adapter =
      AttachmentsAdapter(itemContext, mediaFiles, messageBubbleCornerRadius, timestamp, itemClickCallback, true, videoWidth)
    attachmentsAdapter = adapter
    recyclerView.adapter = adapter
    val size: Int = message.mediaFiles.size
    // Columns are capped at three: 1 video gives 1 column, 2 give 2, and 5 give 3.
    val spanCount = if (size >= 3) 3 else size
    recyclerView.layoutManager = GridLayoutManager(itemContext, spanCount)
    ChatMediaUtil.setupGridLayoutSize(recyclerView, message.mediaFiles, videoWidth)

    // Save download button
    val saveVideoButton = itemView.findViewById<ImageView>(R.id.download_attachment_icon)
    if (saveVideoButton != null) {
      // Inside the lambda, this.adapter is the ChatAdapterInteractor, not the local
      // AttachmentsAdapter also named adapter. adapterPosition is read when the icon is clicked,
      // not when the view is bound.
      ChatMediaUtil.setupDownloadIconClickListener(saveVideoButton, style) {
        ChatMediaUtil.showDownloadProgress(
          itemView, style.colorPrimary, this.adapter.itemClickListener, message.mediaFiles,
          adapterPosition, "video"
        )
      }
      saveVideoButton.contentDescription =
        saveVideoButton.context?.getString(R.string.ujet_chat_save_video_accessibility)
    }
    bindTimestamp(itemView, message, shouldShowTimestamp)
    styleAgentMessage(itemView, message, firstInGroup, lastInGroup)
    // Runs last because its callback notifies attachmentsAdapter and scrolls the recycler, so the
    // adapter and layout manager must already be set.
    bindMediaFiles(this.lifecycleOwner, content, recyclerView, message.mediaFiles, attachmentsAdapter)
  }
}
