/*
 * Logs whether reporting an agent-requested smart action's status succeeded. The four constructor
 * values are used only to identify the action, its communication and the status in both log lines.
 */
package co.lorbemex.android.smartaction.helper

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.UjetError
import co.lorbemex.android.libs.logger.Logger

/**
 * Result of sending the status of an agent-requested smart action.
 */
internal class SendInSessionStatusCallback(
    private val communicationType: String,
    private val communicationId: Int,
    private val smartActionId: Int,
    private val status: String
) : ApiCallback<Map<*, *>> {
    override fun onSuccess(result: Map<*, *>?) {
        Logger.d("Smart action %d of %s %d sent as %s", smartActionId, communicationType, communicationId, status)
    }

    /**
     * A failure is only logged as a warning, with no retry.
     */
    override fun onError(error: UjetError?) {
        Logger.w("Failed to send smart action %d of %s %d as %s: %s",
            smartActionId, communicationType, communicationId, status, error?.message)
    }
}
