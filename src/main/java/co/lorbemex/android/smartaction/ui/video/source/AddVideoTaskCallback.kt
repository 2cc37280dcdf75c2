/*
 * Receives the result of UploadRepository.addVideo for VideoSourcePresenter: success shows the
 * video preview, and failure shows an error and clears pending videos. View calls are skipped once
 * the view is no longer active.
 */
package co.lorbemex.android.smartaction.ui.video.source

import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.libs.logger.Logger

internal class AddVideoTaskCallback(
        @JvmField val presenter: VideoSourcePresenter
) : TaskCallback<Int> {

    override fun onTaskSuccess(result: Int) {
        // The result is the local id of the added video.
        Logger.d("Selected the video with local id is %d", result)
        if (presenter.view.isActive) {
            presenter.view.showVideoPreview()
        }
    }

    override fun onTaskFailure() {
        Logger.w("Failed to select the video")
        if (presenter.view.isActive) {
            presenter.view.showSelectError()
        }

        presenter.clearPendingVideos()
    }
}
