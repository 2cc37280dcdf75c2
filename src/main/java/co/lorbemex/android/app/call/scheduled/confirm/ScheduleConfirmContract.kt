package co.lorbemex.android.app.call.scheduled.confirm

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView
import java.util.Date

/**
 * Links the scheduled-call confirmation dialog and its presenter.
 */
class ScheduleConfirmContract {
  interface View : BaseView {

    /**
     * Shows the time the call is scheduled for.
     */
    fun showScheduledTime(date: Date)

    /**
     * Called when the user dismisses the confirmation.
     */
    fun onScheduleDismissed()

    /**
     * Closes the host activity.
     */
    fun closeActivity()

    fun openSurvey()

    fun openCsat()

    fun finish()
  }

  interface Presenter : BasePresenter
}
