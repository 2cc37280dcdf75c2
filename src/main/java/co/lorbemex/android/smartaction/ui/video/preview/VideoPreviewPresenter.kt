/*
 * Backs the video preview with two operations: clearing attached videos and finding the one to
 * preview. Both work through SmartActionManager and report to the view only while it is active.
 */
package co.lorbemex.android.smartaction.ui.video.preview

import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.manager.SmartActionManager

internal class VideoPreviewPresenter(
    val uploadRepository: UploadRepository?,
    val view: VideoPreviewContract.View
) : VideoPreviewContract.Presenter {

    var selectedMedia: MediaFile? = null

    /** Removes the attached videos. **/
    fun clearVideos() {
        with(SmartActionManager) {
            // Sets the action's video attachment to 0, removes video files from this presenter's
            // repository, then notifies result listeners.
            attachMediaToAction(SmartActionType.VIDEO, 0)
            this@VideoPreviewPresenter.uploadRepository?.also {
                it.removeFilesByType(MediaFile.Type.Video)
            }
            notifyResultCallbacks()
        }
    }

    /** Retrieves the currently attached video. **/
    internal fun loadSelectedVideo() {
        val selectedVideos = ArrayList<MediaFile>()
        // Reads from SmartActionManager's repository, not the one passed in, and adds Selected
        // entries before Pending ones.
        with(SmartActionManager.uploadRepository) {
            selectedVideos.addAll(filterByStatusAndType(MediaFile.Status.Selected, MediaFile.Type.Video))
            selectedVideos.addAll(filterByStatusAndType(MediaFile.Status.Pending, MediaFile.Type.Video))
        }
        if (selectedVideos.isEmpty()) {
            if (view.isActive) {
                view.dismissView()
            }
        } else {
            // The first entry wins, so a Selected video is shown ahead of a Pending one.
            selectedMedia = selectedVideos[0]
            if (view.isActive) {
                val name: String? = selectedMedia?.originalFilename?.let {
                    // Keeps the part after the last slash, so "/dir/clip.mp4" gives "clip.mp4";
                    // with no slash, -1 + 1 = 0 keeps the whole name.
                    it.substring(it.lastIndexOf("/") + 1)
                }
                view.showThumbnail(selectedMedia?.thumbnailFilename, name)
            }
        }
    }
}
