/*
 * Handles the server's reply after a new co-browse session is registered for a communication.
 * Success is only logged. An error is logged with the communication's name and id, and then the
 * handler is told to report the failure and stop.
 */
package co.lorbemex.android.smartaction.ui.cobrowse

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.UjetError
import co.lorbemex.android.data.model.Communication
import co.lorbemex.android.libs.logger.Logger

/**
 * Result of telling the server about a new co-browse session. On failure the session is stopped.
 */
internal class CoBrowseSessionCreatedCallback(
    private val handler: CoBrowseHandler,
    private val communication: Communication
) : ApiCallback<String> {
    /**
     * The returned string is not used.
     */
    override fun onSuccess(result: String?) {
        Logger.d("CoBrowse session registered for %s %d", communication.singularName, communication.id)
    }

    override fun onError(error: UjetError?) {
        Logger.w("Failed to register the coBrowse session for %s %d: %s",
            communication.singularName, communication.id, error?.message)
        handler.notifyFailureAndStop()
    }
}
