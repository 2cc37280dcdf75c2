/*
 * Base view holder for chat messages that show media. On construction it applies a stored
 * accessibility font size to the timestamp when large text is enabled. bindMediaFiles loads the
 * media bitmaps from cache files. In the callback it shows the container, sizes a single-item
 * recycler from its bitmap, hands the bitmaps to the adapter and scrolls to the last item.
 * bindDocument binds a document-style row for a virtual agent video message.
 */
package co.lorbemex.android.app.chat.viewholders

import android.graphics.Bitmap
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import co.lorbemex.android.R
import co.lorbemex.android.app.chat.AttachmentsAdapter
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.app.chat.ChatAdapterInteractor
import co.lorbemex.android.app.chat.ChatMediaUtil
import co.lorbemex.android.commons.domain.chat.message.VirtualAgentVideoChatMessage
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.ui.style.UjetStyle

/**
 * Base Media Message ViewHolder
 */
internal abstract class MediaChatMessageViewHolder(
  adapter: ChatAdapterInteractor,
  activity: FragmentActivity,
  ujetStyle: UjetStyle,
  itemView: View
) :
  ChatMessageViewHolder(
    adapter, activity.applicationContext, ujetStyle,
    itemView
  ) {

  init {
    // Applied only when large-text accessibility is on and a size is stored; a stored 0 keeps the
    // layout's own size. The size is set in pixels.
    if (ResizeTextAccessibilityUtil.isLargeTextAccessibilityEnabled(context)) {
      val timestamp = itemView.findViewById<TextView>(R.id.timestamp)
      if (ResizeTextAccessibilityUtil.chatTimestampFontSize != 0F) timestamp.setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        ResizeTextAccessibilityUtil.chatTimestampFontSize
      )
    }
  }

  fun bindMediaFiles(
    lifecycleOwner: LifecycleOwner,
    container: RelativeLayout?,
    recyclerView: RecyclerView?,
    mediaFiles: ArrayList<MediaFile>,
    attachmentsAdapter: AttachmentsAdapter?
  ) {
    // If all the media files are ready then bind adapter and mark visible
    ChatMediaUtil.loadBitmapFromCacheFile(
      context, lifecycleOwner, mediaFiles
    ) { bitmaps: ArrayList<Bitmap?> ->
      container?.visibility = View.VISIBLE
      // With exactly one file, the recycler width comes from that bitmap's dimensions; a null
      // bitmap falls back to 480 by 270.
      if (bitmaps.size == 1) {
        val bitmap = bitmaps[0]
        val width = bitmap?.width ?: 480
        val height = bitmap?.height ?: 270
        if (recyclerView != null) {
          ChatMediaUtil.setupRecyclerViewWidth(recyclerView, width, height)
        }
        attachmentsAdapter?.notifyDataSetChanged()
      }
      if (attachmentsAdapter != null) {
        // The previous list is cleared before the adapter is pointed at the newly loaded one.
        attachmentsAdapter.bitmaps?.clear()
        attachmentsAdapter.bitmaps = bitmaps
        attachmentsAdapter.notifyDataSetChanged()
      }
      // Move to the last media item
      recyclerView?.post {
        // Posted so the scroll runs after the layout that follows notifyDataSetChanged. With 4
        // files the target is position 3; an empty list skips the scroll.
        if (attachmentsAdapter != null && attachmentsAdapter.mediaFiles.size > 0) {
          recyclerView.scrollToPosition(attachmentsAdapter.mediaFiles.size - 1)
        }
      }
    }
  }

  fun bindDocument(
    view: View,
    message: VirtualAgentVideoChatMessage,
    agentName: String?,
    firstInGroup: Boolean,
    lastInGroup: Boolean,
    shouldShowTimestamp: Boolean,
  ) {
    // Tapping anywhere in the document container opens the message's media file.
    view.findViewById<View>(R.id.document_container).setOnClickListener {
      openMedia(message.mediaFile)
    }
    view.findViewById<TextView>(R.id.file_name).text = message.mediaFile.filename
    bindTimestamp(view, message, shouldShowTimestamp)
    view.findViewById<ImageView>(R.id.file_icon).setImageResource(message.thumbnail)
    val saveDocument = view.findViewById<ImageView>(R.id.download_attachment_icon)
    // Only styles the download icon; this method sets no click listener on it.
    ChatMediaUtil.setupDownloadIcon(saveDocument, style)
    updateAgentName(view, agentName, firstInGroup, lastInGroup)
  }
}
