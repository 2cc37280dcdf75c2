/*
 * Reads the escalations fetched for a call and stops the presenter's deflection timer when the
 * first one is marked deflected; failures are only logged.
 */
package co.lorbemex.android.app.call.incall

import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.data.model.Escalation
import co.lorbemex.android.libs.logger.Logger

internal class CheckCallEscalationStatusCallback(
    private val presenter: InCallPresenter,
    private val callId: Int
) : TaskCallback<Array<Escalation>> {
    override fun onTaskSuccess(escalations: Array<Escalation>) {
        // An empty array yields a null status, so the timer keeps running.
        val status = escalations.firstOrNull()?.status
        if ("deflected" == status) {
            presenter.cancelDeflectionTimer()
        }
    }

    override fun onTaskFailure() {
        Logger.i("Failed to get call escalation status for call %d", callId)
    }
}
