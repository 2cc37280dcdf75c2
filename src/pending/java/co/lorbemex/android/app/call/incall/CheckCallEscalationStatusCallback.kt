package co.lorbemex.android.app.call.incall

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.data.model.Escalation
import co.lorbemex.android.libs.logger.Logger

/**
 * Only the first escalation's status is checked, and "deflected" stops the deflection timer. A
 * failed request is only logged, so the timer keeps running.
 */
class CheckCallEscalationStatusCallback(
    private val presenter: InCallPresenter,
    private val callId: Int
) : ApiCallback<Array<Escalation>> {
    override fun onRequestSucceeded(httpRequest: HttpRequest, apiResponse: ApiResponse) {
        val escalations = apiResponse.body as Array<Escalation>?
        val status = escalations?.firstOrNull()?.status
        if ("deflected" == status) {
            presenter.cancelDeflectionTimer()
        }
    }

    override fun onRequestFailed(httpRequest: HttpRequest, throwable: Throwable) {
        Logger.i(throwable, "Failed to get call escalation status for call %d", callId)
    }
}
