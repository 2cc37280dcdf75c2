/*
 * Presenter for the video source screen. It passes selected videos to UploadRepository with
 * AddVideoTaskCallback, runs the ChooseLanguage use case to apply a language code to the view, and
 * asks the view for storage permission. Each view call is guarded by view.isActive because results
 * arrive asynchronously and the view may be gone by then.
 */
package co.lorbemex.android.smartaction.ui.video.source

import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.execute
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.smartaction.manager.SmartActionManager

internal class VideoSourcePresenter(
        @JvmField val uploadRepository: UploadRepository,
        @JvmField val view: VideoSourceContract.View,
        @JvmField val useCaseHandler: UseCaseHandler,
        @JvmField val chooseLanguage: ChooseLanguage
) : VideoSourceContract.Presenter {

    /**
     * AddVideoTaskCallback calls this on failure. It completes the video smart action, drops each
     * pending video and returns the view to smart actions.
     */
    fun clearPendingVideos() {
        // Mark as complete
        SmartActionManager.completeSmartAction("video")

        val status = MediaFile.Status.Pending
        val type = MediaFile.Type.Video

        // Clear pending videos from object-model
        uploadRepository.loadFromPrefs()
        val iterator = uploadRepository.mediaFiles.iterator()
        while (iterator.hasNext()) {
            val file = iterator.next()
            if (file.type == type && file.status == status) {
                uploadRepository.deleteFiles(file)
                iterator.remove()
            }
        }
        uploadRepository.persist()

        if (view.isActive) {
            view.returnToSmartActions()
        }
    }

    /**
     * Adds the video file for upload. The preview is shown once it is added, and an error
     * otherwise.
     */
    fun addVideo(filename: String, displayName: String?, updateMedia: Boolean) {
        uploadRepository.addVideo(filename, displayName, updateMedia, AddVideoTaskCallback(this))
    }

    fun addVideo() {
        useCaseHandler.execute(chooseLanguage, ChooseLanguage.RequestValues(), onSuccess = { handleLanguageResponse(it) })
    }

    fun showVideoSourceOptions() {
        if (!view.isActive) {
            return
        }

        view.requestStoragePermission()
    }

    private fun handleLanguageResponse(value: ChooseLanguage.ResponseValue) {
        if (!view.isActive) {
            return
        }
        view.applyLanguage(value.languageCode)
    }
}
