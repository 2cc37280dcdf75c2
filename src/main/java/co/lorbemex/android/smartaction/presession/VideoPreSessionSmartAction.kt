/*
 * Holds the saved state of a video smart action and syncs it with a JSON cache whose file name is
 * given by cacheFilePath. The fields are the notification time, status, video list and end time,
 * serialized under the snake_case names in SerializedName. refresh reloads every field from that
 * cache through SmartActionManager, and performAction passes the current videos to the manager to
 * clear it. isAvailable depends only on notifiedAt, which performActionWith sets.
 */
package co.lorbemex.android.smartaction.presession

import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.smartaction.PreSessionSmartAction
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.domain.MediaMetadata
import co.lorbemex.android.smartaction.manager.SmartActionManager

class VideoPreSessionSmartAction : PreSessionSmartAction() {
    @SerializedName("notified_at")
    var notifiedAt: String? = null
        private set

    @SerializedName("status")
    var status: String? = null
        private set

    @SerializedName("videos")
    var videos: MutableList<MediaMetadata> = mutableListOf()

    @SerializedName("ended_at")
    var endedAt: String? = null

    /**
     * When loadSmartActionOrNull returns null, each field is reset: videos becomes a new empty
     * list and the other three become null.
     */
    override fun refresh() {
        val savedSmartAction = SmartActionManager.loadSmartActionOrNull(
            VideoPreSessionSmartAction::class.java,
            this,
            cacheFilePath
        )

        videos = savedSmartAction?.videos ?: mutableListOf()
        notifiedAt = savedSmartAction?.notifiedAt
        endedAt = savedSmartAction?.endedAt
        status = savedSmartAction?.status
    }

    override fun performAction() {
        SmartActionManager.clearSmartActionCache(this, cacheFilePath, videos)
    }

    override fun performActionWith(notifiedTime: String) {
        notifiedAt = notifiedTime
    }

    override val label: String
        get() = cacheFilePath

    override fun getType(): SmartActionType {
        return SmartActionType.VIDEO
    }

    /**
     * Both null and "" give false, so the action counts as available only once a non-empty
     * notification time has been stored.
     */
    override val isAvailable: Boolean
        get() = !notifiedAt.isNullOrEmpty()

    /**
     * This fixed name is both the cache file handed to SmartActionManager and the label.
     */
    val cacheFilePath: String
        get() = "attachVideosCache.json"

    /**
     * For each selected file, every video whose filePath equals that file's filename is dropped
     * from videos. isCompleted then records whether any videos remain, so an empty list leaves it
     * false.
     */
    fun addSelectedMedia(selectedMedia: List<MediaFile>) {
        for (selectedFile in selectedMedia) {
            videos.removeAll { media -> matchesFile(selectedFile, media) }
        }
        isCompleted = videos.isNotEmpty()
    }

    fun cancel(reason: String?) {
        status = "canceled"
    }

    companion object {
        /**
         * Matching is exact string equality between the metadata path and the file's name, with no
         * normalization.
         */
        private fun matchesFile(file: MediaFile, media: MediaMetadata): Boolean {
            return media.filePath == file.filename
        }
    }
}
