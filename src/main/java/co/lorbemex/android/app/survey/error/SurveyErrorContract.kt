/*
 * Survey error view (dismiss, back to rating, success, sending state) with a base presenter adding
 * nothing.
 */
package co.lorbemex.android.app.survey.error

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

interface SurveyErrorContract {
    interface View : BaseView {
        fun dismissSurvey()

        fun showRatingScreen()

        fun navigateToSuccess(message: String?)

        fun setSending(sending: Boolean)
    }

    interface Presenter : BasePresenter
}
