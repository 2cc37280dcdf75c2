/*
 * Drives the photo source view from an upload repository. start, which the fragment calls on every
 * resume, dismisses with clearing when there is no repository; otherwise it requests permission
 * and registers itself as SmartActionManager's media results listener. The pending conversion
 * count lives here, and the fragment raises and saves it.
 */
package co.lorbemex.android.smartaction.ui.photo.source

import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.smartaction.MediaResultsListener
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.ui.photo.source.PhotoSourceContract.Presenter
import co.lorbemex.android.smartaction.ui.photo.source.PhotoSourceContract.View

internal class PhotoSourcePresenter(
    val view: View,
    val uploadRepository: UploadRepository?,
    var convertingPhotoCount: Int
) : Presenter, MediaResultsListener {

    fun start() {
        if (uploadRepository == null) {
            if (view.isActive) {
                view.dismissDialog(true)
            }
            return
        } else {
            if (view.isActive) {
                view.requestStoragePermission()
            }

            SmartActionManager.mediaResultsListener = this
        }
    }

    override fun onMediaResultsReady() {
        // Decrements first. For example, a count of 2 goes to 1 with no effect, then the next call
        // reaches 0 and shows Photo Selected. A call at 0 drops to -1 and also shows it.
        if (--convertingPhotoCount <= 0) {
            // All pending photo conversions are finished
            if (view.isActive) {
                view.showPhotoSelected()
            }
        }
    }

}
