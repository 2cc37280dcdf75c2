/*
 * Timer task that, when fired, moves to the main looper to run a check. If the unlock timer is
 * still set and the screen is no longer locked, it cancels and clears the timer and shows the
 * ongoing smart action.
 */
package co.lorbemex.android.app.call.incall

import co.lorbemex.android.commons.util.MainLooper
import java.util.TimerTask

internal class InCallFragmentStartTimerWaitingForScreenUnlock1(val fragment: InCallFragment) : TimerTask() {
    override fun run() {
        // Posted to the main thread because a TimerTask runs on its Timer's background thread.
        MainLooper.post(Runnable { onScreenUnlockTimeout(fragment) })
    }

    companion object {
        private fun onScreenUnlockTimeout(fragment: InCallFragment) {
            // If the screen is still locked, or the timer was already cleared, this run does
            // nothing.
            if (fragment.screenUnlockTimer != null && !fragment.isScreenLocked) {
                fragment.screenUnlockTimer?.cancel()
                fragment.screenUnlockTimer = null
                fragment.retainedPresenter?.let {
                    val view = it.view
                    val actionType = it.localRepository.getOngoingSmartAction()
                    actionType?.let { view.showSmartAction(it) }
                }
            }
        }
    }
}
