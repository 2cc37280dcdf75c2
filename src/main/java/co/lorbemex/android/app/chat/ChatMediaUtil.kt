/*
 * Sizes, decodes and styles chat attachment media and drives the download icon through its idle,
 * progress and result states. Bitmap loading runs in a lifecycle coroutine that decodes each cache
 * file on the IO dispatcher, using getBitmapSizeForType or calculateGridColumnWidth for the target
 * size and calculateInSampleSize to subsample. The results go back in one list to a callback,
 * which then binds each bitmap with bindImageAttachment. The grid helpers share the same spacing
 * arithmetic: 10, 28 and 18 dp from DesignUtil.dpToPx plus 8.7% of the screen width for the time
 * and icon area. The download icon cycles from setupDownloadIconStyle to showDownloadProgress to
 * showDownloadResult, which restores the idle style after a delay.
 */
package co.lorbemex.android.app.chat

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import co.lorbemex.android.R
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.libs.graffiti.decoder.BitmapDecoder
import co.lorbemex.android.commons.libs.graffiti.decoder.DecodeOptions
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.commons.util.IOUtil
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.UiResourceIds
import co.lorbemex.android.ui.extensions.setVisibility
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.util.DesignUtil
import co.lorbemex.android.ui.widgets.UjetProgressBar

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Utility class for chat media operations - loading, processing, scaling images and videos
 */
internal object ChatMediaUtil {

    /**
     * Sets up download icon with proper styling and state list drawables
     */
    fun setupDownloadIconStyle(view: ImageView, style: UjetStyle) {
        // The two state-list drawables share the stroke and radius and differ only in fill colour;
        // the tint list below fades the glyph when the view is disabled.
        val ctx = view.context
        val res = ctx.resources
        val stroke = res.getDimensionPixelSize(UiResourceIds.dimen.ujet_channel_button_stroke)
        val radius = res.getDimensionPixelSize(UiResourceIds.dimen.ujet_download_attachment_icon_corner_radius).toFloat()
        
        view.background = DesignUtil.getStateListDrawable(
            DesignUtil.createRoundedRectangleDrawable(
                style.primaryBackgroundColor,
                style.pickerSeparatorColor,
                stroke, 
                radius
            ),
            DesignUtil.createRoundedRectangleDrawable(
                style.textFocusBackgroundColor,
                style.pickerSeparatorColor,
                stroke, 
                radius
            )
        )
        
        view.setImageResource(UiResourceIds.drawable.ujet_download_attachment_icon)
        
        // Apply tint color
        val dark = style.isDarkModeEnabled
        val colorRes = if (dark) UiResourceIds.color.ujet_attachment_download_icon_dark
        else UiResourceIds.color.ujet_attachment_download_icon
        // colorRes is picked by dark mode, so a theme change needs this method to be called again
        // to re-tint.
        val colorInt = androidx.core.content.ContextCompat.getColor(ctx, colorRes)
        
        // disabled => alpha 0.3f
        val disabledAlpha = 0.3f
        // ColorStateList takes the first state set that matches, so the disabled entry must come
        // before the empty catch-all. 255 * 0.3 = 76.5 truncates to alpha 76.
        view.imageTintList = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(
                ColorUtils.setAlphaComponent(colorInt, (255 * disabledAlpha).toInt()),
                colorInt
            )
        )
        
        // Set padding and dimensions
        val padding = DesignUtil.dpToPx(ctx, 10).toInt()
        view.setPadding(padding, padding, padding, padding)
        // Requires the view to already have layout params; otherwise the !! throws. Resetting to
        // wrap_content undoes the fixed size that showDownloadResult pins while it shows a result
        // icon.
        val lp = view.layoutParams!!
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        view.layoutParams = lp
    }

    /**
     * Creates video thumbnail
     */
    @Throws(IOException::class)
    fun createVideoThumbnail(file: File, width: Int, height: Int): Bitmap? {
        // On Q and newer the platform is asked for a thumbnail near the requested size and may
        // throw IOException; older releases take the fixed MICRO_KIND thumbnail from the file
        // path.
        val bmp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ThumbnailUtils.createVideoThumbnail(file, Size(width, height), null)
        } else {
            @Suppress("DEPRECATION")
            ThumbnailUtils.createVideoThumbnail(file.absolutePath, MediaStore.Video.Thumbnails.MICRO_KIND)
        }
        // Either result is stretched to exactly width x height, so the source aspect ratio is not
        // kept. A null thumbnail returns null instead of throwing.
        return bmp?.let { Bitmap.createScaledBitmap(it, width, height, true) }
    }

    /**
     * Calculates the sample size needed to decode a bitmap close to the requested size
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int?, reqHeight: Int?): Int {
        val (height, width) = options.outHeight to options.outWidth
        // When either requested dimension is null, or the image already fits in both, the result
        // is 1 (no subsampling).
        if (reqWidth != null && reqHeight != null && (height > reqHeight || width > reqWidth)) {
            val heightRatio = (height.toFloat() / reqHeight).roundToInt()
            val widthRatio = (width.toFloat() / reqWidth).roundToInt()
            // Returns the smaller of the two rounded ratios. For a 1000 x 2000 (w x h) source and
            // a 400 x 400 request, heightRatio = 5 and widthRatio = round(2.5) = 3, so 3 is
            // returned.
            return if (heightRatio < widthRatio) heightRatio else widthRatio
        }
        return 1
    }

    /**
     * Calculates appropriate bitmap size for given media type
     */
    fun getBitmapSizeForType(ctx: Context, type: MediaFile.Type?): Pair<Int, Int> {
        // All sizes are fractions of the screen width in pixels, with only orientation changing
        // the shape. For a 1080 px portrait screen both branches give (412, 515).
        val width = ctx.resources.displayMetrics.widthPixels
        return when (type) {
            MediaFile.Type.Photo -> {
                if (Degrees.isLandscape(Degrees.getOrientation(ctx))) 
                    // In landscape, photos are square: 1080 * 0.4704 gives 508 x 508.
                    Pair((width * 0.4704).toInt(), (width * 0.4704).toInt())
                else 
                    Pair((width * 0.3815).toInt(), (width * 0.4769).toInt())
            }
            else -> {
                if (Degrees.isLandscape(Degrees.getOrientation(ctx))) 
                    // In landscape, non-photo types, and a null type, get a wide box: 1080 px
                    // gives (508, 285).
                    Pair((width * 0.4704).toInt(), (width * 0.2639).toInt())
                else 
                    Pair((width * 0.3815).toInt(), (width * 0.4769).toInt())
            }
        }
    }

    /**
     * Helper method to truncate long filenames
     */
    fun truncateFilename(fileName: String, maxWidth: Int, textView: TextView): String {
        val extension = fileName.substringAfterLast('.', "")
        // For "report.pdf" the extension is "pdf" at index 7. lastCharacter takes indices 5..6
        // ("t."), so the last base character and the dot survive the ellipsis, and firstPart is
        // "report".
        val extensionStartIndex = fileName.lastIndexOf(extension)
        val lastCharacter = fileName.substring(extensionStartIndex - 2, extensionStartIndex)
        var firstPart = fileName.substring(0, extensionStartIndex - 1)
        // Names that already fit maxWidth, measured with the TextView's own paint, come back
        // unchanged.
        if (textView.paint.measureText(fileName) <= maxWidth) {
            return fileName
        }
        var ellipsizeFile = "$firstPart...${lastCharacter}${extension}"
        // Trims one character at a time from the front part until the text fits, giving for
        // example "rep...t.pdf". It stops when firstPart is empty even if the result is still too
        // wide.
        while (textView.paint.measureText(ellipsizeFile) > maxWidth && firstPart.isNotEmpty()) {
            firstPart = firstPart.substring(0, firstPart.length - 1)
            ellipsizeFile = "$firstPart...${lastCharacter}${extension}"
        }
        return ellipsizeFile
    }

    /**
     * Format duration from milliseconds to readable mm:ss format
     */
    fun formatDuration(durationMs: Long): String {
        // durationInMs holds whole minutes, and duration below holds the leftover seconds.
        val durationInMs = TimeUnit.MILLISECONDS.toMinutes(durationMs)
        val durationInSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMs)
        val duration = durationInSeconds - TimeUnit.MINUTES.toSeconds(durationInMs)
        // Minutes from 10 up are zero-padded to two digits. 754000 ms gives 12 min and 754 - 720 =
        // 34 s, so "12:34"; 65000 ms gives "1:05".
        val format = if (durationInMs >= 10) {
            "%02d:%02d"
        } else {
            "%01d:%02d"
        }
        return String.format(Locale.getDefault(), format, durationInMs, duration)
    }

    /**
     * Reads the duration of a video file and formats it as mm:ss
     */
    fun getVideoDuration(context: Context, file: File): String {
        val retriever = MediaMetadataRetriever()
        return try {
            // Any failure while reading the source or parsing the metadata yields an empty string.
            // A missing duration key is treated as 0 and formats as "0:00".
            retriever.setDataSource(context, Uri.fromFile(file))
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            formatDuration(duration?.toLong() ?: 0L)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        } finally {
            // The retriever is released in finally, so both the success and the failure path free
            // it.
            retriever.release()
        }
    }

    /**
     * Calculate column width for grid layout
     */
    fun calculateGridColumnWidth(context: Context, mediaFiles: ArrayList<MediaFile>): Int {
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        val dpWidth = displayMetrics.widthPixels
        // For fewer than three files, size % 3 equals the size, so divider is the column count,
        // capped at 3.
        val divider = if (mediaFiles.size < 3) mediaFiles.size % 3 else 3
        
        val columnSpacing = DesignUtil.dpToPx(context, 10).toInt() * divider
        val parentPadding = DesignUtil.dpToPx(context, 28).toInt()
        val containerPadding = DesignUtil.dpToPx(context, 18).toInt()
        val space = parentPadding + containerPadding + columnSpacing

        // If dpToPx gave 30, 84 and 54 px on a 1080 px portrait screen with three files, space =
        // 84 + 54 + 90 = 228 and timeAndIconWidth = 93, so the margin is 321 and each column is
        // (1080 - 321) / 3 = 253.
        val timeAndIconWidth = (context.resources.displayMetrics.widthPixels * 0.087).toInt()
        val margin = timeAndIconWidth + space
        
        // In landscape the column count and spacing are ignored: the width is half the screen
        // height minus the parent padding.
        return if (Degrees.isLandscape(Degrees.getOrientation(context))) {
            (context.resources.displayMetrics.heightPixels / 2) - parentPadding
        } else {
            (dpWidth - margin) / divider
        }
    }

    /**
     * Sets the size of the recycler view holding the grid
     */
    fun setupGridLayoutSize(recyclerView: RecyclerView, mediaFiles: ArrayList<MediaFile>, size: Int) {
        var divider = if (mediaFiles.size >= 3) 3 else mediaFiles.size % 3
        val columnSpacing = DesignUtil.dpToPx(recyclerView.context, 10).toInt() * divider
        // (size + 2) / 3 is the row count rounded up, and the spacing goes between rows, so it is
        // applied one fewer time than there are rows.
        val rowSpacing = DesignUtil.dpToPx(recyclerView.context, 10).toInt() * ((mediaFiles.size + 2) / 3 - 1)
        if (mediaFiles.size > 1) {
            val layoutParams = recyclerView.layoutParams
            // Continuing the 253 px example with five files and 30 px spacing: width = 3 * 253 +
            // 90 = 849 and height = 2 * 253 + 30 = 536.
            layoutParams?.width = (divider * size) + columnSpacing
            layoutParams?.height = (((mediaFiles.size + 2) / 3) * size) + rowSpacing
            recyclerView.layoutParams = layoutParams
        } else if (mediaFiles.size == 1) {
            // A single attachment gets a fixed 480 x 480 request instead of grid sizing. An empty
            // list leaves the layout params untouched.
            setupRecyclerViewWidth(recyclerView, 480, 480)
        }
    }

    /**
     * Sets the width and height of the recycler view
     */
    fun setupRecyclerViewWidth(recyclerView: RecyclerView, width: Int, height: Int) {
        val context = recyclerView.context
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        val dpWidth = displayMetrics.widthPixels
        val columnSpacing = DesignUtil.dpToPx(recyclerView.context, 10).toInt()
        val parentPadding = DesignUtil.dpToPx(recyclerView.context, 28).toInt()
        val containerPadding = DesignUtil.dpToPx(recyclerView.context, 18).toInt()
        val space = parentPadding + containerPadding + columnSpacing
        val timeAndIconWidth = (context.resources.displayMetrics.widthPixels * 0.087).toInt()
        val margin = timeAndIconWidth + space
        // The local width shadows the parameter and clamps the request to the room left after the
        // margins. On a 600 px screen with a 220 px margin, 480 becomes 380; on 1080 px with a 261
        // px margin, 480 is kept.
        val width = if (dpWidth - (margin + width) < 0) {
            dpWidth - margin
        } else {
            width
        }

        val layoutParams = recyclerView.layoutParams
        // One column spacing is added on top of the clamped width, so the 1080 px case ends at
        // 510. The layout params are dereferenced without a null check.
        layoutParams.width = (width + columnSpacing)
        layoutParams.height = height
        recyclerView.layoutParams = layoutParams
    }

    /**
     * Styles the download icon and invokes the callback when it is clicked
     */
    fun setupDownloadIconClickListener(view: ImageView?, ujetStyle: UjetStyle, onDownloadIconClicked: () -> Unit) {
        // A null view does nothing. Otherwise the view is styled first and then given a listener
        // that only forwards to the callback.
        view?.let {
            setupDownloadIconStyle(it, ujetStyle)
            it.setOnClickListener {
                onDownloadIconClicked()
            }
        }
    }

    /**
     * Styles the download icon without any click action
     */
    fun setupDownloadIcon(view: ImageView?, style: UjetStyle) {
        // A listener is still installed, which makes the view clickable even though the click does
        // nothing.
        setupDownloadIconClickListener(view, style) {
            /* No-op */
        }
    }
    
    /**
     * Shows download icon and hides progress bar
     */
    fun showDownloadIcon(itemView: View) {
        val downloadIcon = itemView.findViewById<ImageView?>(R.id.download_attachment_icon)
        val progressBar = itemView.findViewById<UjetProgressBar?>(R.id.progressBar)
        
        // Both lookups are nullable, so item layouts that lack either view are tolerated.
        downloadIcon?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
    }
    
    /**
     * Shows progress bar and hides download icon
     */
    fun showDownloadProgress(itemView: View, themeColor: Int, itemClickListener: ChatAdapter.ChatItemClickListener?,
                           mediaFiles: ArrayList<MediaFile>, index: Int, mediaType: String) {
        // SRC_IN keeps the progress bar's shape and paints it entirely in themeColor.
        val progressBar = itemView.findViewById<UjetProgressBar?>(R.id.progressBar)?.apply {
            colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(themeColor, BlendModeCompat.SRC_IN)
        }
        val view: ImageView? = itemView.findViewById(R.id.download_attachment_icon)
        view?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        // The listener is notified only after the visibility swap, with the same files, index and
        // type the caller passed in.
        itemClickListener?.onAttachmentsClicked(mediaFiles, index, mediaType)
    }
    
    /**
     * Shows download result (success or failure)
     */
    fun showDownloadResult(attachmentView: ImageView?, ujetStyle: UjetStyle, success: Boolean) {
        attachmentView?.let { view ->
            val ctx = view.context
            // clear styled background/tint
            view.imageTintList = null
            // The styled background, tint and image are all cleared so that the result drawable
            // shows without the rounded frame or colour filter.
            view.background = null
            view.setImageResource(0)
            // The current measured size is captured before the padding is removed. It is 0 if the
            // view has not been laid out yet.
            val safeWidth = view.getWidth()
            val safeHeight = view.getHeight()
            view.setPadding(0, 0, 0, 0)
            
            if (success) {
                view.setImageResource(
                    if (ujetStyle.isDarkModeEnabled) R.drawable.ujet_download_attachment_success_dark
                    else R.drawable.ujet_download_attachment_success
                )
            } else {
                view.setImageResource(
                    if (ujetStyle.isDarkModeEnabled) R.drawable.ujet_download_attachment_error_dark
                    else R.drawable.ujet_download_attachment_error
                )
            }
            
            // Pinning the old width and height keeps the view from resizing when the result
            // drawable's intrinsic size differs from the styled icon.
            view.layoutParams = view.layoutParams!!.apply {
                width = safeWidth
                height = safeHeight
            }

            // Re-apply download icon style after 3 seconds
            MainLooper.postDelayed({
                // After 3000 ms the idle style is restored on the main looper, including the
                // wrap_content sizing. The callback holds the view until it runs.
                setupDownloadIconStyle(view, ujetStyle)
            }, 3000)
        }
    }
    
    /**
     * Loads bitmaps for attachments
     */
    fun loadBitmapFromCacheFile(context: Context, lifecycleOwner: LifecycleOwner, mediaFiles: ArrayList<MediaFile>, onBitmapReady: (ArrayList<Bitmap?>) -> Unit) {
        // The coroutine runs in the owner's lifecycleScope, so it is cancelled with that lifecycle
        // and onBitmapReady is then never called. Decoding moves to Dispatchers.IO and the
        // callback runs back in the scope's context.
        lifecycleOwner.lifecycleScope.launch {
            val isMultiple = mediaFiles.size > 1
            val bitmaps = ArrayList<Bitmap?>()
            // Files are processed one after another, and bitmaps keeps the same order and size as
            // mediaFiles. Failures and unsupported types add a null entry.
            for (file in mediaFiles) {
                var bitmap: Bitmap?
                val cacheFile = file.cacheFilePath?.let { 
                    File(it) 
                }
                val type = file.type
                
                bitmap = when (type) {
                    MediaFile.Type.Video -> {
                        cacheFile?.let {
                            withContext(Dispatchers.IO) {
                                try {
                                    val sizes = getBitmapSizeForType(context, type)
                                    // Videos are always sized by getBitmapSizeForType, however
                                    // many files there are. Any exception, including the
                                    // IOException from createVideoThumbnail, becomes null.
                                    createVideoThumbnail(it, sizes.first, sizes.second)
                                } catch (e: Exception) {
                                    null
                                }
                            }
                        }
                    }
                    MediaFile.Type.Photo -> {
                        // A lone photo is sized by type, while photos in a group are decoded as
                        // squares of the grid column width.
                        if (!isMultiple) {
                            val sizes = getBitmapSizeForType(context, type)
                            val imagePath = file.cacheFilePath
                            if (imagePath.isNullOrEmpty()) {
                                null
                            } else {
                                withContext(Dispatchers.IO) {
                                    try {
                                        val options = BitmapFactory.Options().apply {
                                            inJustDecodeBounds = true
                                        }
                                        // The first pass with inJustDecodeBounds reads only
                                        // outWidth and outHeight, which calculateInSampleSize
                                        // needs before the real decode.
                                        BitmapFactory.decodeFile(imagePath, options)
                                        options.inSampleSize = calculateInSampleSize(options, sizes.first, sizes.second)
                                        options.inJustDecodeBounds = false
                                        BitmapFactory.decodeFile(imagePath, options)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        null
                                    }
                                }
                            }
                        } else {
                            cacheFile?.let { file ->
                                val reqWidth = calculateGridColumnWidth(context, mediaFiles)
                                val reqHeight = reqWidth
                                withContext(Dispatchers.IO) {
                                    try {
                                        val fis = FileInputStream(file)
                                        val fd = fis.fd
                                        
                                        // Decode bounds to calculate sample size
                                        var options = BitmapFactory.Options()
                                        // If the column width is zero or negative, sizing is
                                        // skipped and the image is decoded at full size.
                                        if (reqWidth > 0 && reqHeight > 0) {
                                            options.inJustDecodeBounds = true
                                            BitmapFactory.decodeFileDescriptor(fd, null, options)
                                            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
                                        }
                                        
                                        // Decode with sample size
                                        options.inJustDecodeBounds = false
                                        val decodedBitmap = BitmapFactory.decodeFileDescriptor(fd, null, options)
                                        // The stream is closed after the second decode, and the
                                        // decoded bitmap is handed with its source file to
                                        // BitmapDecoder.rotate. A null decode makes the !! throw,
                                        // and the catch turns that into a null entry.
                                        IOUtil.closeQuietly(fis)
                                        
                                        val decoder = BitmapDecoder(DecodeOptions())
                                        decoder.rotate(file, decodedBitmap!!)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        null
                                    }
                                }
                            }
                        }
                    }
                    else -> null
                }
                
                bitmaps.add(bitmap)
            }
            
            // Called once with the whole list, not per file.
            onBitmapReady(bitmaps)
        }
    }
    
    /**
     * Binds image/video attachment content to a holder with scaling and content description
     */
    fun bindImageAttachment(
        viewHolder: AttachmentsAdapter.ImageViewHolder,
        mediaFile: MediaFile,
        bitmap: Bitmap?,
        scale: Float,
        messagePaddingStart: Int,
        timestamp: TextView,
        isNotificationType: Boolean,
        notificationWidth: Int,
        isCassetteVisible: Boolean
    ) {
        // If the holder's imageView is not an ImageView, nothing is bound: no size, image,
        // description or accessibility role.
        val imageView = viewHolder.imageView as? ImageView ?: return
        val context = imageView.context
        
        if (bitmap != null) {
            // Notification bubbles are forced square at notificationWidth; otherwise the view
            // takes the bitmap's pixel size.
            val width = if (isNotificationType) notificationWidth else bitmap.width
            val height = if (isNotificationType) notificationWidth else bitmap.height
            imageView.layoutParams = imageView.layoutParams?.apply {
                this.height = height
                this.width = width
            }

            // Round corners
            val decoder = BitmapDecoder(
                DecodeOptions()
            )
            // Notification bitmaps use getRoundedCornerBitmap with scale truncated to an Int.
            // Other bitmaps use getBitmapWithLimitedRoundedCorners with the float scale.
            val roundedCornerBitmap = if(isNotificationType) {
                decoder.getRoundedCornerBitmap(bitmap, scale.toInt())
            } else {
                decoder.getBitmapWithLimitedRoundedCorners(bitmap, scale)
            }
            imageView.setImageBitmap(roundedCornerBitmap)
        } else {
            // Without a bitmap, photos and videos get a file placeholder. Other or null types get
            // 0, and the image and size are then left as they were.
            val placeholderResId = when (mediaFile.type) {
                MediaFile.Type.Photo -> co.lorbemex.android.commons.R.drawable.ujet_file_image
                MediaFile.Type.Video -> co.lorbemex.android.commons.R.drawable.ujet_file_video
                else -> 0
            }
            if (placeholderResId != 0) {
                if (mediaFile.type != null) {
                    val (width, height) = if (isNotificationType) {
                        Pair(notificationWidth, notificationWidth) // Square placeholder for notifications
                    } else {
                        // Non-notification placeholders use a fixed 480 x 270 box, drawn with
                        // FIT_XY so the drawable fills it.
                        Pair(480, 270)
                    }
                    
                    imageView.layoutParams = imageView.layoutParams?.apply {
                        this.height = height
                        this.width = width
                    }
                }
                
                viewHolder.imageView?.scaleType = ImageView.ScaleType.FIT_XY
                imageView.setImageResource(placeholderResId)
            }
        }

        // Set content description and accessibility role
        imageView.contentDescription = mediaFile.filename
        
        // The accessibility role names the content a video when isCassetteVisible is set and an
        // image otherwise. Both use the agent role label and the adapter position as key.
        if (isCassetteVisible) {
            AccessibilityUtil.addChatUserRole(
                userRole = context.getString(R.string.ujet_chat_human_agent),
                mainContainer = viewHolder.itemView,
                timestamp = timestamp,
                videoType = context.getString(R.string.ujet_chat_type_video),
                hasVideo = true,
                key = viewHolder.adapterPosition
            )
        } else {
            AccessibilityUtil.addChatUserRole(
                userRole = context.getString(R.string.ujet_chat_human_agent),
                mainContainer = viewHolder.itemView,
                timestamp = timestamp,
                imageType = context.getString(R.string.ujet_chat_type_image),
                hasImage = true,
                key = viewHolder.adapterPosition
            )
        }
    }
}
