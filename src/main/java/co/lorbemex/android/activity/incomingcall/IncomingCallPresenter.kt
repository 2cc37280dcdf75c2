/*
 * Drives the incoming scheduled-call screen through IncomingCallContract.View. refresh chooses by
 * callState: an accepted call shows ringing, a declined call is cancelled, and any other state
 * shows the cached call, fetches a fresh copy and arms a 60 second timeout. When the timeout fires
 * and the call is not answered, it sends the same Failed/EndUserRejected update that cancelCall
 * sends. Both updates go through CancelCallCallback, which may chain into scheduleCall. Every view
 * call is guarded by isActive, because network replies can arrive after the screen is gone.
 */
package co.lorbemex.android.activity.incomingcall

import android.os.Handler
import android.os.Looper
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.lib.TaskCallbackWrapper
import co.lorbemex.android.api.request.CallUpdateRequest
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.menu.usecase.SaveSelectedMenu
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.constant.CallFailReason
import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.data.constant.IncomingCallState
import co.lorbemex.android.data.constant.KVSType
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.libs.logger.Logger

internal class IncomingCallPresenter(
    internal val ujetContext: UjetContext,
    internal val localRepository: LocalRepository,
    internal val apiManager: ApiManager,
    internal val view: IncomingCallContract.View,
    internal val useCaseHandler: UseCaseHandler,
    internal val saveSelectedMenu: SaveSelectedMenu,
    internal val callId: Int,
    internal val callState: IncomingCallState?) : IncomingCallContract.Presenter {

  /**
   * Read only by cancelOnTimeout here; it must be true before the 60 second timer fires to keep
   * the timeout from cancelling the call.
   */
  internal var answered: Boolean = false

  internal var timeoutHandler: Handler? = null
  /**
   * Keeps repeated refresh calls from posting more than one timeout.
   */
  private var timeoutScheduled: Boolean = false

  /**
   * Set once the timeout has cancelled the call, so a getCall reply that arrives later does not
   * refill the cache or the view.
   */
  private var canceledByTimeout: Boolean = false
  /**
   * Makes showTimeout run only on the first handleCall, even though refresh may call it twice
   * (cached call, then fetched call).
   */
  private var incomingShown: Boolean = false

  private fun startTimeout() {
    if (timeoutScheduled) {
      // Only once
      return
    }

    timeoutScheduled = true

    // Posting on the main looper runs cancelOnTimeout on the UI thread, where the view is touched.
    timeoutHandler = Handler(Looper.getMainLooper())
    timeoutHandler?.postDelayed(
        { cancelOnTimeout(this) },
        60000L)
  }

  override fun refresh() {
    when (callState) {
      IncomingCallState.CallAccepted -> {
        if (view.isActive) {
          view.showRinging()
          view.showCallStatus(callId)
        }
      }
      IncomingCallState.CallDeclined -> cancelCall()
      else -> {
        // A callId of 0 means no call id was passed in, so there is nothing to show or fetch.
        if (callId == 0) {
          // No call id
          closeView()
          Logger.warn("Incoming call id is not set")
          return
        }

        // Show the cached call
        val call = localRepository.call
        // The cached call is shown at once only if it belongs to this callId; the fetch below
        // refreshes it either way.
        if (call != null && call.id == callId) {
          handleCall(call)
        }

        // Request call to refresh the view
        apiManager.getCall(callId, TaskCallbackWrapper(object : TaskCallback<Call> {
          override fun onTaskSuccess(result: Call) {
            val gotCall = result

            if (canceledByTimeout) return

            localRepository.call = gotCall
            handleCall(gotCall)
          }

          // A failed fetch is treated like a cancelled call: the cache is cleared, the flag is set
          // and the view closes.
          override fun onTaskFailure() {
            localRepository.call = null
            localRepository.setKVS(KVSType.IncomingCallCanceled, "yes")
            closeView()
          }
        }))

        // Start timing
        startTimeout()
      }
    }

  }

  /**
   * Declines the call: reports it to the server as Failed / EndUserRejected. CancelCallCallback
   * then clears the local state and closes or reschedules.
   */
  internal fun cancelCall() {
    // Unmutes the view before the cancel request is sent; CancelCallCallback decides what happens
    // next.
    if (view.isActive) {
      view.showMuted(false)
    }

    apiManager.updateCall(
        callId, CallUpdateRequest(
        CallStatus.Failed,
        CallFailReason.EndUserRejected,
        CANCEL_MESSAGE
    ), CancelCallCallback(this))
  }

  private fun handleCall(call: Call) {
    val callStatus = call.callStatus
    // A call the server already reports as finished is dropped and marked cancelled instead of
    // being shown.
    if (callStatus != null && callStatus.isFinished) {
      // Finished yet
      localRepository.call = null
      localRepository.setKVS(KVSType.IncomingCallCanceled, "yes")
      closeView()

      Logger.debug("Call was already finished")
      return
    }

    // Checked after the finished-call check, so cleanup still runs when the view is gone.
    if (!view.isActive) {
      return
    }

    view.showMuted(true)
    val agent = call.agent
    if (agent != null) {
      view.showAgentName(agent.displayName)
    } else {
      // Without an agent the call UI is hidden rather than left showing a blank name.
      view.hideCallUi()
    }

    if (!incomingShown) {
      view.showTimeout()
    }

    incomingShown = true
  }

  internal fun closeView() {
    if (view.isActive) {
      view.dismiss()
    }
  }

  companion object {

    private const val CANCEL_MESSAGE = "The incoming scheduled call is canceled by end user"

    /**
     * Shared by both CancelCallCallback outcomes, so the cache is cleared whether or not the
     * server accepted the cancel.
     */
    internal fun markCallCanceled(presenter: IncomingCallPresenter) {
      presenter.localRepository.call = null
      presenter.localRepository.setKVS(KVSType.IncomingCallCanceled, "yes")
    }

    private fun cancelOnTimeout(presenter: IncomingCallPresenter) {
      // An answered call is left alone; the timer has already fired, so nothing retries later.
      if (presenter.answered) {
        return
      }

      presenter.apiManager.updateCall(
          presenter.callId, CallUpdateRequest(
          CallStatus.Failed,
          CallFailReason.EndUserRejected,
          CANCEL_MESSAGE
      ), CancelCallCallback(presenter))
      // The view closes at once instead of waiting for CancelCallCallback, which will try
      // closeView again and do nothing once the view is inactive.
      presenter.closeView()
      presenter.canceledByTimeout = true

      Logger.debug("Canceled the scheduled call " + presenter.callId + " by timeout")
    }

    /**
     * showConnecting (the schedule time picker) runs whether or not saving the menu succeeded.
     */
    internal fun scheduleCall(presenter: IncomingCallPresenter, id: Int) {
      // Save the selected menu for the next scheduled call
      presenter.useCaseHandler.execute(
          presenter.saveSelectedMenu,
          SaveSelectedMenu.RequestValues(id, presenter.ujetContext.menuKey),
          object : UseCase.UseCaseCallback<SaveSelectedMenu.ResponseValue> {
            // onSuccess and onError do the same thing, so the screen moves on even if the menu was
            // not saved.
            override fun onSuccess(response: SaveSelectedMenu.ResponseValue) {
              if (presenter.view.isActive) {
                presenter.view.showConnecting()
              }
            }

            override fun onError() {
              if (presenter.view.isActive) {
                presenter.view.showConnecting()
              }
            }
          })
    }
  }
}
