/*
 * Declares what the screenshot preview presenter needs from its view: show or hide the captured
 * bitmap, find a fragment whose activity can be captured, dismiss the preview and finish the host.
 */
package co.lorbemex.android.smartaction.ui.screenshot.preview

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

internal class ScreenshotPreviewContract {

    interface View : BaseView {

        fun showBitmap(bitmap: Bitmap)

        fun setPreviewVisible(visible: Boolean)

        fun findCallFragment(): Fragment?

        fun findTopFragment(): Fragment?

        fun finishHost()

        fun dismissPreview()

    }

    interface Presenter : BasePresenter

}
