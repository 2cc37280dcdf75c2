/*
 * Declares the contract between the video source screen and its presenter. The view offers
 * preview, return, language, error, permission, picker and recording actions, while the presenter
 * adds nothing beyond BasePresenter.
 */
package co.lorbemex.android.smartaction.ui.video.source

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

object VideoSourceContract {
    interface View : BaseView {

        fun showVideoPreview()

        fun returnToSmartActions()

        fun applyLanguage(language: String)

        /**
         * Error showing
         */
        fun showSelectError()

        /**
         * Request permissions
         */
        fun requestStoragePermission()

        fun openVideoPicker()

        fun recordVideo()
    }

    interface Presenter : BasePresenter
}
