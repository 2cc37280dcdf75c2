package co.lorbemex.android.app.call.incall

import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.data.model.CallDeflection
import co.lorbemex.android.data.model.CallDeflectionType
import co.lorbemex.android.libs.logger.Logger
import java.util.TimerTask

/**
 * Long-wait deflection: once the call has waited the announcement interval, the user is offered
 * to schedule a call instead of waiting. Runs on the timer thread and posts to the main looper.
 */
internal class DeflectionTimerTask(
    private val presenter: InCallPresenter,
    private val callId: Int,
    private val startTime: Long
) : TimerTask() {

    override fun run() {
        MainLooper.post(Runnable { offerDeflection() })
    }

    private fun offerDeflection() {
        // The timer was cancelled while this run was posted.
        if (presenter.deflectionTimer == null) {
            return
        }
        // The offer is made once per timer.
        presenter.cancelDeflectionTimer()

        val call = presenter.localRepository.call
        if (call == null || call.id != callId || !presenter.view.isActive) {
            return
        }
        Logger.d("Call %d waited since %d, offering deflection", callId, startTime)
        presenter.view.showDeflection(call.menuId, CallDeflection(CallDeflectionType.SCHEDULED_CALL))
    }
}
