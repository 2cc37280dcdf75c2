/*
 * Contract between the schedule time picker view and its presenter. The view exposes loading,
 * error, time-slot, dialog-closing and rating-screen callbacks, while the presenter adds nothing
 * beyond BasePresenter.
 */
package co.lorbemex.android.app.call.scheduled.timepicker

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

import java.util.Date

interface ScheduleTimePickerContract {
    interface View : BaseView {
        fun showCsat()
        fun showLoading()
        fun showLoadError()

        fun showMenuUpdated()
        fun showSurvey()

        fun closeDialog()

        fun showError()
        fun finish()

        // Select time
        fun showSelectedDate(date: Date?)
        fun showTimeSlots(timeSlots: Array<String>, position: Int)
        fun enableNext()
    }

    interface Presenter : BasePresenter
}
