/*
 * Declares the contract between the screenshot confirm dialog and its presenter: the view reports
 * a result and can finish its host.
 */
package co.lorbemex.android.smartaction.ui.screenshot.confirm

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

internal class ScreenshotConfirmContract {

    interface View : BaseView {

        fun onConfirmResult(confirmed: Boolean)

        fun finishHost()

    }

    interface Presenter : BasePresenter

}
