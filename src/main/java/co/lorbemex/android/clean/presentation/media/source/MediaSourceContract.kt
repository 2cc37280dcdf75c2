package co.lorbemex.android.clean.presentation.media.source

import android.net.Uri
import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

/**
 * Contract of the chooser of the photos and videos attached to an email.
 */
interface MediaSourceContract {

    interface View : BaseView {
        fun showMediaSources()

        /**
         * Reports the chosen media back to the screen that opened the chooser.
         */
        fun finishSelection()

        fun dismiss()
    }

    interface Presenter : BasePresenter {
        fun registerResultsListener()

        /**
         * Adds the photo or video at [uri], read from the file [fileTag].
         */
        fun uploadMedia(uri: Uri, fileTag: String)

        /**
         * Adds the video recorded to [path].
         */
        fun uploadFromPath(path: String)

        fun getSelectedSizeInMB(): Double

        fun getPendingSizeInMB(): Double

        fun exceedsPendingSize(adding: Long): Boolean

        fun completeSelection()
    }
}
