/*
 * Declares what the photo source screen can do: open the camera or gallery, request permission,
 * dismiss itself and show selected photos, with an empty presenter type.
 */
package co.lorbemex.android.smartaction.ui.photo.source

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

class PhotoSourceContract {

    interface View: BaseView {

        fun openCamera()
        fun openGallery()
        fun requestStoragePermission()

        fun dismissDialog(clearSmartAction: Boolean)
        fun showPhotoSelected()
    }

    interface Presenter: BasePresenter

}
