package co.lorbemex.android.clean.presentation.media.source

import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.libs.logger.Logger

/**
 * Result of adding a video: the chooser completes the selection once the video is added, and
 * closes when it could not be added.
 */
internal class UploadCallback(private val presenter: MediaSourcePresenter) : TaskCallback<Int> {

    override fun onTaskSuccess(result: Int) {
        Logger.d("Added the video with local id %d", result)
        presenter.completeSelection()
    }

    override fun onTaskFailure() {
        Logger.w("Failed to add the video")
        presenter.dismissView()
    }
}
