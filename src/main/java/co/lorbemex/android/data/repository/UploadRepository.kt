/*
 * Keeps the photos and videos picked for upload as a list of MediaFile entries, mirrored as one
 * JSON array in a preferences file per company key. A photo goes through two image loads: it gets
 * an id from nextId, is loaded at most 960x960 and saved to the cache dir by ConvertOriginalImage,
 * then loaded at most 480x480 and saved as a thumbnail by ConvertThumbnail, and addMediaFile
 * finally appends the entry on the main looper. A video is handled in one synchronous call,
 * addVideo, with its thumbnail made by ThumbnailUtils. Most methods first call loadFromPrefs and
 * then persist after changing the list, so the list and the stored JSON match. getInstance shares
 * one repository through a weak reference.
 */
package co.lorbemex.android.data.repository

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Size
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.libs.graffiti.Graffiti
import co.lorbemex.android.commons.libs.graffiti.BitmapListener
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.commons.util.FileUtil
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.smartaction.factory.SmartActionsFactory
import co.lorbemex.android.smartaction.helper.SmartActionHelper
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.presession.PhotoPreSessionSmartAction
import co.lorbemex.android.smartaction.presession.VideoPreSessionSmartAction
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.math.min

class UploadRepository(context: Context) {
    /**
     * In-memory copy of the stored entries. loadFromPrefs fills it only while it is empty, so an
     * empty list means "not loaded yet", and persist removes the stored key when the list is
     * empty.
     */
    val mediaFiles: ArrayList<MediaFile> = ArrayList()
    /**
     * The application context is kept because the shared instance from getInstance can outlive any
     * screen.
     */
    val context: Context = context.applicationContext
    /**
     * One preferences file per company key. For example, key "abc" gives
     * "co.lorbemex.android.preferences.abc".
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(
        String.format(
            PREF_NAME_FORMAT, Configuration.getInstance().companyKey
        ), Context.MODE_PRIVATE
    )
    /**
     * localRepository and apiManager are used only by reportSmartAction.
     */
    private val localRepository = LocalRepository.getInstance(context, Configuration.getInstance())
    private val apiManager: ApiManager = Injection.provideApiManager(context)
    private val uson: Uson = Uson()

    // Size still available for media files with the given statuses
    fun getRemainingSize(statuses: List<MediaFile.Status>): Long {
        // Counts against the total limit. For example, if Selected and Pending files take
        // 5,000,000 bytes, the result is 13,000,000. It goes negative once the files pass the
        // limit.
        return VIDEO_MAX_FILESIZE - getTotalSize(statuses)
    }

    fun getRemainingBytes(statuses: List<MediaFile.Status>): Long = getRemainingSize(statuses)

    fun getRemainingFileSize(statuses: List<MediaFile.Status>): Long = getRemainingSize(statuses)

    fun getTotalFileSize(statuses: List<MediaFile.Status>): Long = getTotalSize(statuses)

    fun getTotalSize(statuses: List<MediaFile.Status>): Long {
        // Disk size of the media files with the given statuses, not counting the thumbnails
        var totalSize = 0L
        // Files are gathered status by status, so a status listed twice counts its files twice.
        val mediaFiles = ArrayList<MediaFile>()
        for (status in statuses) {
            mediaFiles.addAll(filterByStatus(status))
        }
        for (file in mediaFiles) {
            totalSize += FileUtil.getFileSize(file.filename)
        }
        return totalSize
    }

    fun removeByLocalId(localId: Int): MediaFile? {
        var removedMediaFile: MediaFile? = null
        // Reloads before searching, so that stored entries are found even when the list starts out
        // empty.
        loadFromPrefs()
        var i = 0
        val size = mediaFiles.size
        // The size is read only once. This works because the loop breaks right after the single
        // removal.
        while (i < size) {
            val localId2 = mediaFiles[i].localId
            if (localId2 != null && localId2 == localId) {
                // Deletes the cached image and thumbnail, and records the entry in a smart action,
                // before the entry is dropped.
                deleteFiles(mediaFiles[i])
                removedMediaFile = mediaFiles.removeAt(i)
                break
            }
            i++
        }

        // Persists even when no entry matched. In that case null is returned.
        persist()
        return removedMediaFile
    }

    fun removeMediaFile(localId: Int): MediaFile? = removeByLocalId(localId)

    /**
     * Forgets every media file of the ended session.
     */
    fun reset() = clearMediaFiles()

    /**
     * Deletes the cached files of every entry and empties the list. persist then removes the
     * stored JSON, because the list is empty.
     */
    fun clearMediaFiles() {
        loadFromPrefs()
        for (mediaFile in mediaFiles) {
            deleteFiles(mediaFile)
        }
        mediaFiles.clear()
        persist()
        // Without the counter, nextId starts again at 1. The session id key is dropped too.
        preferences.edit()
            .remove(PREF_REPOSITORY_NEXT_ID).apply()
        preferences.edit()
            .remove(PREF_REPOSITORY_SESSION_ID).apply()
    }

    /**
     * The lock keeps two threads from both seeing an empty list and adding the stored entries
     * twice. A missing or unparsable value leaves the list empty. Once the list holds entries, the
     * stored JSON is not read again.
     */
    fun loadFromPrefs() {
        synchronized(mediaFiles) {
            if (mediaFiles.isEmpty()) {
                val files = uson.fromJson(
                    preferences.getString(
                        PREF_REPOSITORY, null
                    ), Array<MediaFile>::class.java
                )
                if (files != null) {
                    mediaFiles.addAll(files.toList())
                }
            }
        }
    }

    fun deleteByStatus(status: MediaFile.Status) = removeByStatus(status)

    /**
     * Removes, with their cached files, the media files of the given status and type.
     */
    fun removeMediaFiles(status: MediaFile.Status, type: MediaFile.Type) {
        // Removal goes through the iterator, so the list can shrink while it is being walked.
        loadFromPrefs()
        val iterator = mediaFiles.iterator()
        while (iterator.hasNext()) {
            val mediaFile = iterator.next()
            if (matchesStatusAndType(status, type, mediaFile)) {
                deleteFiles(mediaFile)
                iterator.remove()
            }
        }
        persist()
    }

    /**
     * Removes, with their cached files, the media files of the given type.
     */
    fun removeFilesByType(type: MediaFile.Type) {
        loadFromPrefs()
        val iterator = mediaFiles.iterator()
        while (iterator.hasNext()) {
            val mediaFile = iterator.next()
            if (matchesType(type, mediaFile)) {
                deleteFiles(mediaFile)
                iterator.remove()
            }
        }
        persist()
    }

    /**
     * Gives the stored files with the same local ids the status and saves them.
     */
    fun attachFilesToTicket(files: List<MediaFile?>, status: MediaFile.Status) {
        // Matching is by localId. A null element in files matches nothing. For example, files with
        // ids 3 and 5 give both stored entries, 3 and 5, the new status.
        loadFromPrefs()
        for (file in files) {
            mediaFiles.filter { file != null && it.localId == file.localId }.forEach { it.status = status }
        }
        persist()
    }

    /**
     * Begins changing the status of files got from this repository; finishStatusUpdate saves
     * the changes.
     */
    fun startStatusUpdate() = loadFromPrefs()

    /**
     * The filter methods return new lists that hold the same MediaFile objects as the cache. A
     * status set on those objects between the two calls is therefore saved here.
     */
    fun finishStatusUpdate() = persist()

    /**
     * Lets the next getInstance build a fresh repository from the saved files.
     */
    fun unregister() {
        // Only the registered instance clears the reference, so an older instance cannot drop a
        // newer one.
        if (weakInstance?.get() === this) {
            weakInstance = null
        }
    }

    fun removeByStatus(status: MediaFile.Status) {
        loadFromPrefs()

        val iterator = mediaFiles.iterator()
        while (iterator.hasNext()) {
            val mediaFile = iterator.next()
            if (mediaFile.status == status) {
                deleteFiles(mediaFile)
                iterator.remove()
            }
        }

        persist()
    }

    /**
     * Compares localIds directly. If the given file has a null localId, every stored entry with a
     * null localId is marked Failed.
     */
    fun markFailed(file: MediaFile) {
        loadFromPrefs()
        for (mediaFile in mediaFiles) {
            if (file.localId == mediaFile.localId) {
                mediaFile.status = MediaFile.Status.Failed
            }
        }
        persist()
    }

    /**
     * Returns the number of ids handed out, not the number of entries stored. Photos are stored
     * later, asynchronously, and can still be rejected by the limit or by a failed save.
     */
    fun addFromIntent(data: Intent?, maxAllowed: Int): Int {
        if (data == null) {
            return 0
        }

        val ids = ArrayList<Int>()

        // Three intent shapes are handled, in this order: several picked items in clipData, one
        // URI in data, or a Bitmap under the "data" extra.
        if (data.clipData != null) {
            /*
             * MULTISELECT
             *
             * Add photos up to the limit for the latest selected photo count
             */
            val alreadySelectedPhotoCount =
                filterByStatusesAndType(
                    listOf(
                        MediaFile.Status.Selected,
                        MediaFile.Status.Pending
                    ), MediaFile.Type.Photo
                ).size
            // For example, with maxAllowed 5, three photos already Selected or Pending and four
            // picked items, only 2 are loaded. At or over the limit, the count is zero or less and
            // nothing is loaded.
            val itemCount =
                min(data.clipData?.itemCount ?: 0, maxAllowed - alreadySelectedPhotoCount)
            for (i in 0 until itemCount) {
                // An id is taken even when the clip item is null, so that item still counts in the
                // result.
                val displayId = nextId()
                val clipItem = data.clipData?.getItemAt(i)
                if (clipItem != null) {
                    val clipItemUri = clipItem.uri
                    Graffiti.with(context)
                        .from(clipItemUri)
                        .diskCache(false)
                        .resize(PHOTO_MAX_WIDTH, PHOTO_MAX_HEIGHT)
                        .get(ConvertOriginalImage(displayId, clipItemUri, maxAllowed))
                }
                ids.add(displayId)
            }
        } else if (data.data != null) {
            val displayId = nextId()
            val uri = data.data
            Graffiti.with(context)
                .from(uri)
                .diskCache(false)
                .resize(PHOTO_MAX_WIDTH, PHOTO_MAX_HEIGHT)
                .get(ConvertOriginalImage(displayId, uri, maxAllowed))
            ids.add(displayId)
        } else if (data.extras != null) {
            // Only a Bitmap value is used. Any other extra adds no id, and the method returns 0.
            val extra = data.extras?.get("data")
            if (extra is Bitmap) {
                val displayId = nextId()
                val filename =
                    FileUtil.saveTempImage(
                        context.cacheDir, getPhotoFilenamePrefix(
                            displayId
                        ), extra
                    )
                // If the save fails, listeners are still notified, no entry is stored, and the id
                // is still counted.
                if (filename == null) {
                    SmartActionManager.notifyMediaResultsListener()
                } else {
                    // The bitmap is already saved to the cache, so the 960x960 stage is skipped
                    // and the entry gets no display name.
                    generateThumbnail(
                        filename,
                        null,
                        displayId,
                        MediaFile.Type.Photo,
                        maxAllowed,
                        false
                    )
                }
                ids.add(displayId)
            }
        }

        return ids.size
    }

    /**
     * Adds a photo taken with the camera: [path] is loaded at most 960x960 and goes through the
     * same stages as a picked photo; the display name comes from [originalPath] when given.
     * Returns how many ids were handed out (0 without a path).
     */
    fun addPhoto(path: String?, originalPath: String?, maxAllowed: Int): Int {
        if (path == null) {
            return 0
        }
        val displayId = nextId()
        Graffiti.with(context)
            .from(path)
            .diskCache(false)
            .resize(PHOTO_MAX_WIDTH, PHOTO_MAX_HEIGHT)
            .get(ConvertOriginalImage(displayId, Uri.fromFile(File(originalPath ?: path)), maxAllowed))
        return 1
    }

    /**
     * Reports through the callback: onTaskFailure for a missing path, a missing file or an
     * IOException, and onTaskSuccess with the new id once the entry is stored.
     */
    fun addVideo(
        filename: String?,
        displayName: String?,
        updateMedia: Boolean,
        callback: TaskCallback<Int>
    ) {
        try {
            if (filename == null || filename.isEmpty()) {
                callback.onTaskFailure()
                return
            }
            val videoFile = File(filename)
            if (!videoFile.isFile) {
                callback.onTaskFailure()
                return
            }
            val ttSize = Size(PHOTO_MAX_WIDTH, PHOTO_MAX_HEIGHT)
            val thumbnailBitmap: Bitmap?
            thumbnailBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ThumbnailUtils.createVideoThumbnail(videoFile, ttSize, null)
            } else {
                ThumbnailUtils.createVideoThumbnail(
                    videoFile.absolutePath,
                    MediaStore.Images.Thumbnails.MINI_KIND
                )
            }
            // The id is taken only after the early checks, so failed input does not consume one.
            val displayId = nextId()
            var thumbnailFilename: String? = null
            if (thumbnailBitmap != null) {
                thumbnailFilename =
                    FileUtil.saveTempImage(
                        context.cacheDir,
                        "video_tn_${displayId}_",
                        thumbnailBitmap
                    )
                thumbnailBitmap.recycle()
            } else {
                // A missing thumbnail does not fail the add. The entry is stored with a null
                // thumbnail filename.
                Logger.w("Couldn't make video thumbnail")
            }

            val mediaFile = MediaFile.create(
                displayId,
                MediaFile.Type.Video,
                MediaFile.Status.Selected,
                filename,
                displayName,
                thumbnailFilename
            )
            // Smart actions are told about the video before it is stored in the list.
            SmartActionManager.onMediaUploaded(MediaFile.Type.Video, updateMedia, mediaFile)

            // Loading must come before the add. If the list were empty and got this entry first,
            // loadFromPrefs would skip loading and the stored entries would be lost.
            loadFromPrefs()
            mediaFiles.add(mediaFile)

            persist()

            callback.onTaskSuccess(displayId)
        } catch (e: IOException) {
            e.printStackTrace()
            callback.onTaskFailure()
        }
    }

    /**
     * Second stage: loads the saved image at most 480x480. ConvertThumbnail then saves the
     * thumbnail and stores an entry that points at filepath.
     */
    fun generateThumbnail(
        filepath: String?,
        displayName: String?,
        id: Int,
        type: MediaFile.Type,
        maxAllowed: Int,
        updateMedia: Boolean
    ) {
        Graffiti.with(context)
            .from(filepath)
            .diskCache(false)
            .resize(THUMB_MAX_WIDTH, THUMB_MAX_HEIGHT)
            .get(
                ConvertThumbnail(
                    id,
                    filepath,
                    displayName,
                    type,
                    maxAllowed,
                    updateMedia
                )
            )
    }

    /**
     * First-stage listener for photos. It turns the 960x960 bitmap into a cached file under the
     * given id.
     */
    private inner class ConvertOriginalImage : BitmapListener {
        private val localId: Int
        private val displayName: String?
        private val maxAllowed: Int

        constructor(
            displayId: Int,
            uri: Uri?,
            maxAllowed: Int
        ) {
            localId = displayId
            // Resolved when the listener is built, on the caller's thread, which may query the
            // content resolver.
            displayName = getFileName(uri)
            this.maxAllowed = maxAllowed
        }

        /**
         * Saves the main image with the prefix photo_<id>_, then starts the thumbnail stage with
         * the same id.
         */
        override fun onReady(bitmap: Bitmap) {
            try {
                val filename =
                    FileUtil.saveTempImage(
                        context.cacheDir,
                        getPhotoFilenamePrefix(localId),
                        bitmap
                    )
                // No entry is stored for a failed save. Listeners are notified, and the id stays
                // used.
                if (filename == null) {
                    SmartActionManager.notifyMediaResultsListener()
                    return
                }
                generateThumbnail(filename, displayName, localId, MediaFile.Type.Photo, maxAllowed, false)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * A failed load stores nothing and only notifies listeners.
         */
        override fun onFailed() {
            SmartActionManager.notifyMediaResultsListener()
        }
    }

    /**
     * Second-stage listener. It saves the thumbnail and passes both filenames to addMediaFile.
     */
    private inner class ConvertThumbnail : BitmapListener {
        private val localId: Int
        private val fileUri: String?
        private val displayName: String?
        private val mediaType: MediaFile.Type
        private val maxAllowed: Int
        private val updateMedia: Boolean

        constructor(
            localId: Int,
            fileUri: String?,
            displayName: String?,
            mediaType: MediaFile.Type,
            maxAllowed: Int,
            updateMedia: Boolean
        ) {
            this.localId = localId
            this.fileUri = fileUri
            this.displayName = displayName
            this.mediaType = mediaType
            this.maxAllowed = maxAllowed
            this.updateMedia = updateMedia
        }

        override fun onReady(bitmap: Bitmap) {
            try {
                val thumbnailFilename = FileUtil.saveTempImage(
                    context.cacheDir,
                    getPhotoThumbnailFilename(localId),
                    bitmap
                )
                // The thumbnail bitmap is recycled right after it is saved and is not used again.
                bitmap.recycle()
                // A null fileUri ends in onFailed, so nothing is stored. A null thumbnail filename
                // is passed on as it is.
                addMediaFile(fileUri ?: return onFailed(), displayName, thumbnailFilename, localId, mediaType, maxAllowed, updateMedia)
            } catch (e: IOException) {
                e.printStackTrace()
                SmartActionManager.notifyMediaResultsListener()
            }
        }

        override fun onFailed() {
            SmartActionManager.notifyMediaResultsListener()
        }
    }

    /**
     * Adds a [MediaFile] to [mediaFiles]
     */
    private fun addMediaFile(
        fileUri: String,
        displayName: String?,
        thumbnailFilename: String?,
        localId: Int,
        mediaType: MediaFile.Type,
        maxAllowed: Int,
        updateMedia: Boolean
    ) {
        val mediaFile = MediaFile.create(
            localId,
            mediaType,
            MediaFile.Status.Selected,
            fileUri,
            displayName,
            thumbnailFilename
        )
        // The limit check and the append run together in one main-looper task.
        MainLooper.post {
            if (mediaType == MediaFile.Type.Photo) {
                // This check counts only Selected photos, while addFromIntent counts Selected and
                // Pending. For example, with maxAllowed 5 and five Selected photos, the new
                // photo's cached files are deleted and the photo is not stored.
                val alreadySelectedCount = filterByStatusAndType(
                    MediaFile.Status.Selected,
                    mediaType
                ).size
                if (alreadySelectedCount >= maxAllowed) {
                    deleteFiles(mediaFile)
                    SmartActionManager.notifyMediaResultsListener()
                    return@post
                }
            }
            // filterByStatusAndType may already have loaded the list. Calling again does nothing
            // when the list is non-empty, and for videos it ensures the stored entries are
            // present.
            loadFromPrefs()
            mediaFiles.add(mediaFile)
            persist()
            Logger.v(
                "set bitmap [%d] photos",
                filterByStatusAndType(MediaFile.Status.Selected, mediaType).size
            )
            // Listeners are notified first, then smart actions get the stored entry.
            SmartActionManager.notifyMediaResultsListener()
            SmartActionManager.onMediaUploaded(mediaType, updateMedia, mediaFile)
        }
    }

    /**
     * The returned list is new, but its elements are the cached objects, so changes to them show
     * up in the cache.
     */
    fun filterByStatuses(statuses: List<MediaFile.Status>): ArrayList<MediaFile> {
        loadFromPrefs()
        return ArrayList(mediaFiles.filter { m -> matchesStatuses(statuses, m) })
    }

    fun filterByStatus(status: MediaFile.Status): ArrayList<MediaFile> {
        loadFromPrefs()
        return ArrayList(mediaFiles.filter { m -> matchesStatus(status, m) })
    }

    fun getMediaFiles(status: MediaFile.Status, type: MediaFile.Type): ArrayList<MediaFile> =
        filterByStatusAndType(status, type)

    fun filterByStatusAndType(status: MediaFile.Status, type: MediaFile.Type): ArrayList<MediaFile> {
        loadFromPrefs()

        return ArrayList(mediaFiles.filter { m -> matchesStatusAndType(status, type, m) })
    }

    fun filterByStatusesAndType(statuses: List<MediaFile.Status>, type: MediaFile.Type): ArrayList<MediaFile> {
        loadFromPrefs()

        return ArrayList(mediaFiles.filter { m -> matchesStatusesAndType(statuses, type, m) })
    }

    /**
     * Returns the cached object of the first match. A null mediaFileId never matches, because
     * entries with a null mediaId are skipped.
     */
    fun findByMediaId(mediaFileId: Int?): MediaFile? {
        loadFromPrefs()
        synchronized(mediaFiles) {
            for (mediaFile in mediaFiles) {
                if (mediaFile.mediaId != null && mediaFile.mediaId == mediaFileId) {
                    return mediaFile
                }
            }
        }
        return null
    }

    /**
     * Reads the counter, adds one and commits synchronously, retrying while commit returns false.
     * A missing key reads as 0, so after clearMediaFiles the first id is 1; a stored 7 gives 8.
     */
    fun nextId(): Int {
        var next: Int
        do {
            next = preferences.getInt(PREF_REPOSITORY_NEXT_ID, 0) + 1
        } while (!preferences.edit().putInt(PREF_REPOSITORY_NEXT_ID, next).commit())

        return next
    }

    /**
     * For a content URI, uses the provider's DISPLAY_NAME. Otherwise, or when that is empty, takes
     * the text after the last slash of the URI path, so /x/y/img.jpg gives img.jpg. A null uri
     * gives null.
     */
    fun getFileName(uri: Uri?): String? {
        var filename: String? = null
        if (uri != null && "content" == uri.scheme) {
            context.contentResolver
                .query(uri, null, null, null, null)
                .use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) {
                        filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                }
        }
        if (filename.isNullOrEmpty()) {
            filename = uri?.path
            val cut = filename?.lastIndexOf('/') ?: -1
            if (cut != -1) {
                filename = filename?.substring(cut + 1)
            }
        }
        return filename
    }

    /**
     * Counts the in-memory list as it is, without loading first.
     */
    fun countByType(type: MediaFile.Type): Int {
        return mediaFiles.count { m -> matchesType(type, m) }
    }

    /**
     * Only files inside the app cache dir are removed from disk, so a video's file elsewhere
     * stays. The entry is then added to the pre-session smart action of its type and saved. Other
     * types change no smart action.
     */
    fun deleteFiles(mediaFile: MediaFile) {
        val cacheDir = context.cacheDir
        if (FileUtil.isFileInDir(mediaFile.filename, cacheDir)) {
            FileUtil.removeFile(mediaFile.filename)
        }
        if (FileUtil.isFileInDir(mediaFile.thumbnailFilename, cacheDir)) {
            FileUtil.removeFile(mediaFile.thumbnailFilename)
        }
        when (mediaFile.type) {
            MediaFile.Type.Photo -> {
                val action =
                    SmartActionsFactory.getInstance(PhotoPreSessionSmartAction::class.java)
                action.addSelectedMedia(listOf(mediaFile))
                SmartActionManager.saveSmartAction(action)
            }
            MediaFile.Type.Video -> {
                val action =
                    SmartActionsFactory.getInstance(VideoPreSessionSmartAction::class.java)
                action.addSelectedMedia(listOf(mediaFile))
                SmartActionManager.saveSmartAction(action)
            }
            else -> {}
        }
    }

    /**
     * During an ongoing smart action agent request, every status except "finished" is sent.
     * Otherwise, the pre-session status is sent together with the local id.
     */
    fun reportSmartAction(smartActionType: String, status: String, localId: Int) {
        if (localRepository.isOngoingSmartActionAgentRequest) {
            if (status != FINISHED) {
                SmartActionHelper.sendSmartActionStatus(
                    apiManager,
                    localRepository,
                    smartActionType,
                    status
                )
            }
        } else {
            SmartActionHelper.sendPreSessionStatus(apiManager, localRepository, smartActionType, status, localId)
        }
    }

    /**
     * Writes the whole list as one JSON array, or removes the key when the list is empty. The
     * write is tried with commit first, and if commit returns false, the same value is queued with
     * apply.
     */
    fun persist() {
        synchronized(mediaFiles) {
            if (mediaFiles.isNotEmpty()) {
                val tempFiles = mediaFiles.toTypedArray()
                val json = uson.toJson(tempFiles, Array<MediaFile>::class.java)
                Logger.v(json)
                if (!preferences.edit().putString(PREF_REPOSITORY, json).commit()) {
                    preferences.edit().putString(PREF_REPOSITORY, json).apply()
                }
            } else {
                preferences.edit().remove(PREF_REPOSITORY).apply()
            }
        }
    }

    companion object {
        private const val PREF_NAME_FORMAT = "co.lorbemex.android.preferences.%s"
        private const val PREF_REPOSITORY = "co.lorbemex.android.upload.repository"
        private const val PREF_REPOSITORY_NEXT_ID = "co.lorbemex.android.upload.repository.next.id"
        private const val PREF_REPOSITORY_SESSION_ID = "co.lorbemex.android.upload.repository.session.id"

        /** Maximum total size of the media files */
        private const val VIDEO_MAX_FILESIZE = 18000000L
        /**
         * Bound for the main photo image and for video thumbnails on API 29 and later.
         */
        private const val PHOTO_MAX_WIDTH = 960
        private const val PHOTO_MAX_HEIGHT = 960
        /**
         * Bound for photo thumbnails made in the second stage.
         */
        private const val THUMB_MAX_WIDTH = 480
        private const val THUMB_MAX_HEIGHT = 480
        /**
         * This status is not reported while an agent request is ongoing.
         */
        private const val FINISHED = "finished"

        /**
         * Weakly held, so the repository can be collected when nothing uses it. The next instance
         * then reloads from preferences on first use.
         */
        private var weakInstance: WeakReference<UploadRepository>? = null

        /**
         * The repository of the process while something holds it, else a new one.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): UploadRepository {
            // The synchronized getter keeps two threads from creating and registering two
            // instances at once.
            return weakInstance?.get() ?: UploadRepository(context).also {
                weakInstance = WeakReference(it)
            }
        }

        /**
         * Main photo files use photo_<id>_ and thumbnails use photo_tn_<id>_, so the two cache
         * files of one id get different names.
         */
        fun getPhotoFilenamePrefix(localId: Int): String {
            return "photo_${localId}_"
        }

        private fun getPhotoThumbnailFilename(localId: Int): String {
            return "photo_tn_${localId}_"
        }

        private fun matchesType(
            type: MediaFile.Type,
            m: MediaFile
        ) = m.type === type

        private fun matchesStatus(
            status: MediaFile.Status,
            m: MediaFile
        ) = m.status === status

        /**
         * An empty statuses list matches no entry.
         */
        private fun matchesStatuses(
            statuses: List<MediaFile.Status>,
            m: MediaFile
        ) = statuses.contains(m.status)

        private fun matchesStatusAndType(
            status: MediaFile.Status,
            type: MediaFile.Type,
            m: MediaFile
        ) = m.status === status && m.type === type

        private fun matchesStatusesAndType(
            statuses: List<MediaFile.Status>,
            type: MediaFile.Type,
            m: MediaFile
        ) = statuses.contains(m.status) && m.type === type
    }
}
