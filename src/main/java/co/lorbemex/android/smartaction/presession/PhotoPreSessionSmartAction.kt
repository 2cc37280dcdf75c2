/*
 * Holds a pre-session photo action whose state is cached in a JSON file, with fields stored under
 * the serialized names. refresh reloads the state through SmartActionManager and performAction
 * clears the cache together with the image list. performActionWith records the notification time,
 * which is what makes the action available.
 */
package co.lorbemex.android.smartaction.presession

import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.smartaction.PreSessionSmartAction
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.domain.MediaMetadata
import co.lorbemex.android.smartaction.manager.SmartActionManager

/**
 * cacheFilePath both locates the cache file and serves as the label.
 */
class PhotoPreSessionSmartAction(private val cacheFilePath: String = FILE_NAME) : PreSessionSmartAction() {
    @SerializedName("images")
    var images: MutableList<MediaMetadata> = mutableListOf()

    /**
     * Changed only by performActionWith and refresh.
     */
    @SerializedName("notified_at")
    var notifiedAt: String? = null
        private set

    @SerializedName("ended_at")
    var endedAt: String? = null

    @SerializedName("status")
    var status: String? = null
        private set

    override fun getType(): SmartActionType =
        SmartActionType.PHOTO

    override fun performAction() {
        // Passes the image list with the cache path, whereas the text and verification actions
        // pass null.
        SmartActionManager.clearSmartActionCache(this, cacheFilePath, images)
    }

    override fun refresh() {
        val psa = SmartActionManager.loadSmartActionOrNull(
            PhotoPreSessionSmartAction::class.java, this, cacheFilePath
        )
        // When nothing can be loaded, fields reset to an empty list and nulls instead of keeping
        // their old values.
        images = psa?.images ?: mutableListOf()
        notifiedAt = psa?.notifiedAt
        endedAt = psa?.endedAt
        status = psa?.status
    }

    override fun performActionWith(notifiedTime: String) {
        notifiedAt = notifiedTime
    }

    override val label: String
        get() = cacheFilePath

    /**
     * True only for a non-null, non-empty notifiedAt; for example, "" gives false.
     */
    override val isAvailable: Boolean
        get() = notifiedAt?.isNotEmpty() == true

    /**
     * Removes all stored images that match any of the selected files,
     * then marks this action completed when images remain
     */
    fun addSelectedMedia(selectedMedia: List<MediaFile>) {
        // Remove all prev. uploaded photos matching any of the selected photos
        selectedMedia.forEach { media ->
            images.removeAll { image ->
                image.filePath == media.filename
            }
        }

        // Autocomplete actions when cache has results
        isCompleted = images.isNotEmpty()
    }

    /**
     * Marks this smart action as canceled
     */
    fun cancel(message: String?) {
        this.status = "canceled"
    }

    private companion object {
        /**
         * Cache file used when no path is given.
         */
        const val FILE_NAME = "attachPhotosCache.json"
    }
}
