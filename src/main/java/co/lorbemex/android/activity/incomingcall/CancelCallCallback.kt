/*
 * Handles the server's reply to the cancel update sent by IncomingCallPresenter. Both onResponse
 * and onFailure first clear the cached call and set the IncomingCallCanceled flag. A 200 reply
 * whose body is a scheduled call with a positive nextCallId chains into scheduleCall; any other
 * reply closes the view. A transport failure shows an error and dismisses the view only while it
 * is active.
 */
package co.lorbemex.android.activity.incomingcall

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.data.constant.CallType
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.libs.logger.Logger

internal class CancelCallCallback(private val presenter: IncomingCallPresenter) : ApiCallback<Call> {

  override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<Call>) {
    IncomingCallPresenter.markCallCanceled(presenter)

    // Only exactly 200 counts as success; for example, a 204 reply takes the else branch and just
    // closes the view.
    if (response.statusCode == 200) {
      Logger.debug("""Succeeded to cancel the scheduled call: ${presenter.callId}""")

      val call = response.body

      if (call == null) {
        presenter.closeView()
        return
      }

      // For example, a nextCallId of 0 closes the view, while 42 saves the menu for call 42.
      if (call.callType !== CallType.Scheduled ||
          call.nextCallId <= 0) {
        // No next scheduled call
        presenter.closeView()
      } else {
        IncomingCallPresenter.scheduleCall(presenter, call.nextCallId)
      }
    } else {
      presenter.closeView()

      Logger.debug("""Failed to cancel the scheduled call: ${presenter.callId} with http code: ${response.statusCode}""")
    }
  }

  override fun onFailure(httpRequest: HttpRequest, t: Throwable) {
    IncomingCallPresenter.markCallCanceled(presenter)

    val view = presenter.view
    // An inactive view is left untouched, so only the log records the failure.
    if (view.isActive) {
      view.showError()
      view.dismiss()
    }

    Logger.error(t, """Failed to cancel the scheduled call: ${presenter.callId} with http code: ${t.message}""")
  }
}
