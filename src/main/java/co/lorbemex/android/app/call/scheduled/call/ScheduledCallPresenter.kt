/*
 * Decides what the scheduled-call dialog shows by checking the stored call against the server, and
 * cancels or clears the call when it can no longer go ahead. checkCallAvailability is the entry
 * point. A missing local call leads either to rescheduling or to clearing, and the fetched call's
 * status chooses between showing the schedule, reporting a connection, or cancelling. Every view
 * call is guarded by view.isActive, so results that arrive after the dialog is detached only
 * change storage.
 */
package co.lorbemex.android.app.call.scheduled.call

import android.content.Context

import co.lorbemex.android.R
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.TaskCallbackWrapper
import co.lorbemex.android.api.request.CallUpdateRequest
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.common.util.TimeUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.constant.CallFailReason
import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.data.constant.KVSType
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.libs.logger.Logger

import java.util.Date

class ScheduledCallPresenter(
  val context: Context,
  val view: ScheduledCallContract.View,
  val localRepository: LocalRepository,
  val apiManager: ApiManager
) : ScheduledCallContract.Presenter {

  /**
   * Set by the first cancelCall, so a second call, such as a click during an update in flight,
   * returns at once. Nothing in this class resets it.
   */
  private var canceling = false

  fun cancelCall() {
    if (canceling) {
      Logger.d("Already canceling")
      return
    }
    canceling = true
    Logger.d("cancel call")

    // With no stored call there is nothing to report to the server, so local state is cleared at
    // once.
    val call = localRepository.getCall() ?: run {
      clearAndRestart()
      return
    }

    val callId = call.id
    val updateRequest = CallUpdateRequest(CallStatus.Failed, CallFailReason.EndUserCanceled, "The scheduled call is canceled by end user")
    // Success and failure both clear, so a failed server update still leaves no call stored
    // locally.
    val callback = object : TaskCallback<Call> {
      override fun onTaskSuccess(result: Call) {
        clearAndRestart()
      }

      override fun onTaskFailure() {
        clearAndRestart()
      }
    }
    apiManager.updateCall(callId, updateRequest, TaskCallbackWrapper(callback))
  }

  fun showScheduledMessage() {
    var message: String
    val call = localRepository.getCall()
    val formatTemplate = context.getString(R.string.ujet_scheduled_call_content)
    val phoneNumber = call?.phoneNumber
    // Parsed once and used for both the absolute date and the time remaining until it.
    val scheduledDate = TimeUtil.parseDate(call?.scheduledAt)
    // The template gets two values: the phone number, and the formatted date joined by a space to
    // the time difference.
    message = String.format(formatTemplate,
        phoneNumber,
        TimeUtil.formatDate(scheduledDate, LocaleUtil.getCurrentLocale(context)) +
            " " + TimeUtil.formatTimeDifference(context, TimeUtil.getTimeDifference(Date(), scheduledDate))
    )

    if (view.isActive) {
      view.showTimeText(message)
      view.showButtons()
    }
  }

  fun checkCallAvailability() {
    val localCall = localRepository.getCall()
    if (localCall == null) {
      // A stored IncomingCallCanceled entry sends the user to pick a new time instead of being
      // cleared. The entry itself is left in place.
      val canceledCall = localRepository.getKVS(KVSType.IncomingCallCanceled)
      if (canceledCall != null) {
        Logger.d("reschedule call")
        localRepository.setCall(null)
        localRepository.setPreferredVoipProvider(null)
        if (view.isActive) {
          view.openTimePicker()
        }
      } else {
        clearAndRestart()
      }

      return
    }

    val apiCallback = object : ApiCallback<Call> {
      override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
        cancelCall()
      }

      override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<Call>) {
        // Only status 200 counts as success. A null body stores a null call and fails every status
        // test, so it reaches cancelCall, which finds no stored call and clears.
        if (response.statusCode == 200) {
          val call = response.body
          // The fresh call is stored before branching, so a later cancelCall sends its update for
          // this call's id.
          localRepository.setCall(call)
          if (call?.callStatus == CallStatus.Scheduled
              || call?.callStatus == CallStatus.Queued
              || call?.callStatus == CallStatus.Assigned) {
            showScheduledMessage()
          } else if (call?.callStatus == CallStatus.Connected
              || call?.callStatus == CallStatus.Connecting
              || call?.callStatus == CallStatus.VaConnected
              || call?.callStatus == CallStatus.VaAssigned) {
            if (view.isActive) {
              view.onCallConnected()
            }
          } else {
            cancelCall()
          }
        } else {
          cancelCall()
        }
      }
    }

    apiManager.getCall(localCall.id, apiCallback)
  }

  /**
   * Shared end state for cancelled and missing calls: the stored call and VoIP provider are wiped,
   * then the view is notified if it is still active.
   */
  private fun clearAndRestart() {
    Logger.d("clear and restart")
    localRepository.setCall(null)
    localRepository.setPreferredVoipProvider(null)
    if (view.isActive) {
      view.onCallCleared()
    }
  }

}
