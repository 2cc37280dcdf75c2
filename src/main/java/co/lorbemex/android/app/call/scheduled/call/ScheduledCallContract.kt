package co.lorbemex.android.app.call.scheduled.call

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

class ScheduledCallContract {
  interface View : BaseView {

    fun showTimeText(timeString: String)

    fun showButtons()

    fun openTimePicker()

    /**
     * Called when the fetched call is already connecting, connected, VaConnected or VaAssigned.
     */
    fun onCallConnected()

    fun onCallCleared()

    /**
     * Finish the host activity.
     */
    fun finish()

    /**
     * Finish the host activity, or dismiss the dialog when it has none.
     */
    fun close()

    fun requestRecordingPermission()
  }

  interface Presenter : BasePresenter
}
