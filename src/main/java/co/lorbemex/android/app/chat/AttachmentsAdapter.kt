/*
 * Shows chat attachments in a RecyclerView, one item per entry of mediaFiles, each filled by
 * ImageViewHolder.bind. bind sets the scale type, the play overlay and the click handlers, then
 * hands drawing to ChatMediaUtil along with the bitmap at the same index. Items are only bound
 * once bitmaps has been assigned and holds an entry for that position. Until then, items are
 * inflated but left empty. Taps on the image and on the play button both report the holder's
 * adapter position to clickCallback.
 */
package co.lorbemex.android.app.chat

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.lorbemex.android.R
import co.lorbemex.android.app.chat.viewholders.MediaClickedCallback
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.ui.util.DesignUtil

/**
 * Adapter for attachment view in chat screen.
 *
 * @param context Android context.
 * @param mediaFiles Media files to show.
 * @param scale Screen scale.
 * @param showControls A flag to indicate play buttons and duration is shown or not.
 * @param mediaMode Chat media mode.
 */
class AttachmentsAdapter(private val context: Context,
                         val mediaFiles: ArrayList<MediaFile>,
                         private val scale: Float,
                         private val timestamp: TextView,
                         private val clickCallback: MediaClickedCallback?,
                         private val showControls: Boolean,
                         private val mediaMode: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Converted once per adapter, then reused by every holder for the top margin of later items.
     */
    private val itemTopMargin: Int = DesignUtil.dpToPx(context, 10).toInt()

    /**
     * Indexed in step with mediaFiles. While it is null, no item is bound. Null entries are passed
     * on to ChatMediaUtil as they are.
     */
    var bitmaps: ArrayList<Bitmap?>? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ImageViewHolder
        // The item is bound only when the position is inside both lists. For example, with 3 media
        // files but 2 bitmaps, position 2 stays unbound until bitmaps grows and the item is
        // rebound.
        if (bitmaps?.size != null && position < bitmaps?.size ?: 0 && position < mediaFiles.size) {
            val mediaFile = mediaFiles[position]
            vh.bind(mediaFile, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ujet_layout_media_item, parent, false)
        return ImageViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mediaFiles.size
    }

    inner class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imageView = view.findViewById<ImageView?>(R.id.media_image_view)
        private val playButton = view.findViewById<ImageButton>(R.id.media_play_button)
        private val overlayView = view.findViewById<RelativeLayout>(R.id.media_overlay_view)
        private val durationView = view.findViewById<TextView>(R.id.media_duration)

        /**
         * Read from mediaFiles when the holder is built, so a holder keeps the count that was
         * current at its creation.
         */
        private val hasMultipleAttachments = mediaFiles.size > 1

        init {
            if (showControls) {
                imageView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        imageView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }

        fun bind(mediaFile: MediaFile, position: Int) {
            // Several attachments are stretched to fill their cells, while a single one keeps its
            // aspect ratio and aligns to the start.
            imageView?.scaleType = if (hasMultipleAttachments) ImageView.ScaleType.FIT_XY else ImageView.ScaleType.FIT_START

            if (showControls) {
                overlayView?.visibility = View.VISIBLE
                durationView?.apply {
                    // The duration label only appears when exactly one file is shown.
                    visibility = if (mediaFiles.size == 1) View.VISIBLE else View.GONE
                    text = mediaFile.duration
                }

                playButton?.apply {
                    // With two or more files, the button is a fixed square, for example 15dp at
                    // density 2.0 gives 30 px per side. A single file lets the button size itself
                    // from its drawable.
                    val (playButtonSide, drawable) = if (mediaFiles.size >= 2) {
                        DesignUtil.dpToPx(this@AttachmentsAdapter.context, 15).toInt() to R.drawable.ujet_chat_multi_media_play_button
                    } else {
                        ViewGroup.LayoutParams.WRAP_CONTENT to R.drawable.ujet_chat_single_media_play_button
                    }

                    // Reassigning layoutParams makes the button re-measure with its new size.
                    layoutParams = layoutParams.apply {
                        height = playButtonSide
                        width = playButtonSide
                    }
                    setImageResource(drawable)
                    setOnClickListener {
                       notifyPlayClicked(this@AttachmentsAdapter, this@ImageViewHolder, it)
                    }
                }
            } else {
                overlayView?.visibility = View.GONE
            }

            // Tapping the image and tapping the play button lead to the same callback.
            imageView?.setOnClickListener {
                notifyImageClicked(this@AttachmentsAdapter, this@ImageViewHolder, it)
            }
            // position was checked against bitmaps in onBindViewHolder, so bitmaps?.get(position)
            // is in range when called from there.
            ChatMediaUtil.bindImageAttachment(this@ImageViewHolder, mediaFile, bitmaps?.get(position), scale, adapterPosition, timestamp, hasMultipleAttachments, mediaMode, showControls)

            // Items from the fourth on get a top margin
            imageView?.let {
                val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                // Position 3 and later get topMargin = 10dp in pixels, for example 30 px at
                // density 3.0, and earlier positions get 0. Reassigning layoutParams makes the
                // view request a new layout.
                layoutParams.topMargin = if (position >= 3) itemTopMargin else 0
                it.layoutParams = layoutParams
            }
        }

        private fun notifyPlayClicked(adapter: AttachmentsAdapter, holder: ImageViewHolder, view: View) {
            // adapterPosition is RecyclerView.NO_POSITION (-1) when the holder is not currently
            // attached to adapter data.
            adapter.clickCallback?.onMediaClicked(holder.adapterPosition)
        }

        private fun notifyImageClicked(adapter: AttachmentsAdapter, holder: ImageViewHolder, view: View) {
            adapter.clickCallback?.onMediaClicked(holder.adapterPosition)
        }
    }
}
