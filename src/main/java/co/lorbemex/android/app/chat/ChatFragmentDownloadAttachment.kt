/*
 * Refreshes the download icon on the chat row at lastCheckedIndex once an attachment download is
 * done, picking the view holder type by the fragment's mediaType. It is a suspend extension on
 * ChatFragment, so it must be called from a coroutine, and its one suspension is a single 300 ms
 * wait when the row is not bound yet. Photo and video rows then have their nested attachments
 * adapter rebound. Document and audio rows first have their container re-anchored beside the
 * download icon.
 */
package co.lorbemex.android.app.chat

import android.widget.ImageView
import android.widget.RelativeLayout
import co.lorbemex.android.R
import co.lorbemex.android.app.chat.viewholders.HumanAgentDocumentChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.HumanAgentPhotosChatMessageViewHolder
import co.lorbemex.android.app.chat.viewholders.HumanAgentVideosChatMessageViewHolder
import kotlinx.coroutines.delay

internal suspend fun ChatFragment.refreshDownloadAttachment() {

    // look up the message row; if it is not there yet, wait and look again
    var viewHolder = messageList?.findViewHolderForAdapterPosition(lastCheckedIndex)
    if (viewHolder == null) {
        // There is only one retry, so if the row is still not bound the casts below give null and
        // nothing changes.
        delay(300)
        viewHolder = messageList?.findViewHolderForAdapterPosition(lastCheckedIndex)
    }

    // Any other mediaType, or a holder whose type does not match its case, falls through and
    // changes nothing.
    when (mediaType) {
        "photo" -> {
            (viewHolder as? HumanAgentPhotosChatMessageViewHolder)?.let { holder ->
                val itemView = holder.itemView
                val downloadButton = itemView.findViewById<ImageView>(R.id.download_attachment_icon)
                val style = holder.style

                ChatMediaUtil.showDownloadIcon(itemView)
                ChatMediaUtil.showDownloadResult(downloadButton, style, autoScroll)
                // This rebinds every attachment cell in the row, so each cell redraws against the
                // new download state.
                holder.attachmentsAdapter?.notifyDataSetChanged()
            }
        }

        "video" -> {
            (viewHolder as? HumanAgentVideosChatMessageViewHolder)?.let { holder ->
                val itemView = holder.itemView
                val downloadButton = itemView.findViewById<ImageView>(R.id.download_attachment_icon)
                val style = holder.style

                ChatMediaUtil.showDownloadIcon(itemView)
                ChatMediaUtil.showDownloadResult(downloadButton, style, autoScroll)
                holder.attachmentsAdapter?.notifyDataSetChanged()
            }
        }

        "document", "audio" -> {
            (viewHolder as? HumanAgentDocumentChatMessageViewHolder)?.let { holder ->
                val downloadIconId = R.id.download_attachment_icon
                val container = holder.itemView.findViewById<RelativeLayout>(R.id.document_container)
                container?.let {
                    val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    )
                        .apply {
                            // START_OF ends the container where the download icon begins, so the
                            // two share the row without overlapping.
                            addRule(RelativeLayout.START_OF, downloadIconId)
                        }
                    // A new params object replaces the old one, so any rules or margins the
                    // container had before are dropped.
                    it.layoutParams = params
                }
                val itemView = holder.itemView
                val downloadButton = itemView.findViewById<ImageView>(R.id.download_attachment_icon)
                val style = holder.style

                ChatMediaUtil.showDownloadIcon(itemView)
                ChatMediaUtil.showDownloadResult(downloadButton, style, autoScroll)
            }
        }
    }
}
