/*
 * Survey success view reporting its dismissal, with a presenter adding nothing to the base.
 */
package co.lorbemex.android.app.survey.success

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

interface SurveySuccessContract {
    interface View : BaseView {
        fun onSuccessDismissed()
    }

    interface Presenter : BasePresenter
}
