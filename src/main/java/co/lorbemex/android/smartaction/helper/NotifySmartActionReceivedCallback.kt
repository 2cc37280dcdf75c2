package co.lorbemex.android.smartaction.helper

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.UjetError
import co.lorbemex.android.libs.logger.Logger

/**
 * Result of telling the server that a smart action push was received.
 */
internal class NotifySmartActionReceivedCallback : ApiCallback<Map<*, *>> {
    override fun onSuccess(result: Map<*, *>?) {
        Logger.d("Smart action received notified")
    }

    override fun onError(error: UjetError?) {
        Logger.w("Failed to notify the smart action received: %s", error?.message)
    }
}
