package co.lorbemex.android.smartaction.ui.video.source

import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.libs.logger.Logger

class AddVideoTaskCallback(
        @JvmField val presenter: VideoSourcePresenter
) : TaskCallback {

    override fun onTaskSuccess(data: Any) {
        // data must be a Number (the local id); any other type throws ClassCastException here.
        Logger.b("Selected the video with local id is %d", (data as Number).toInt())
        if (presenter.view.isActive) {
            presenter.view.showVideoPreview()
        }
    }

    override fun onTaskFailure() {
        Logger.f("Failed to select the video")
        if (presenter.view.isActive) {
            presenter.view.showSelectError()
        }

        // Runs whether or not the view is active, so pending videos are cleared after any failure.
        presenter.clearPendingVideos()
    }
}
