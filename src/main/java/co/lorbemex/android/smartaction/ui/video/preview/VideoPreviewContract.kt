/*
 * Declares the operations the presenter calls back on the video preview view, such as showing or
 * hiding the thumbnail and leaving; the presenter side adds nothing.
 */
package co.lorbemex.android.smartaction.ui.video.preview

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

internal class VideoPreviewContract {

    interface View : BaseView {
        fun openVideoSource()
        fun dismissView()
        fun showCancelAction()
        fun showThumbnail(thumbnailFilename: String?, contentDescription: String?)
    }

    interface Presenter : BasePresenter {
    }
}
