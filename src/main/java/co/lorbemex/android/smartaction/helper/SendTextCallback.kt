package co.lorbemex.android.smartaction.helper

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.UjetError
import co.lorbemex.android.libs.logger.Logger

/**
 * Result of sending the text of a text smart action.
 */
internal class SendTextCallback : ApiCallback<Map<*, *>> {
    override fun onSuccess(result: Map<*, *>?) {
        Logger.d("Smart action text sent")
    }

    override fun onError(error: UjetError?) {
        Logger.w("Failed to send the smart action text: %s", error?.message)
    }
}
