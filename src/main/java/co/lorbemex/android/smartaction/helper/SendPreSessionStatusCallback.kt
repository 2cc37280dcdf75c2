/*
 * Logs the outcome of sending a pre-session smart action status. The response map is never read.
 */
package co.lorbemex.android.smartaction.helper

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.UjetError
import co.lorbemex.android.libs.logger.Logger

/**
 * Result of sending a pre-session smart action status.
 */
internal class SendPreSessionStatusCallback : ApiCallback<Map<*, *>> {
    override fun onSuccess(result: Map<*, *>?) {
        Logger.d("Pre-session smart action status sent")
    }

    /**
     * Errors are logged with their message as a warning and are not retried.
     */
    override fun onError(error: UjetError?) {
        Logger.w("Failed to send the pre-session smart action status: %s", error?.message)
    }
}
