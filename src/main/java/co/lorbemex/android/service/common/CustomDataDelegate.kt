package co.lorbemex.android.service.common

import co.lorbemex.android.UjetCustomData
import co.lorbemex.android.UjetPayloadType
import co.lorbemex.android.UjetTokenCallback
import co.lorbemex.android.api.request.CallCreateRequest
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger

/**
 * Fills the custom data of a new call: the data of the start options goes as is (unsigned), and
 * the host app signs it (UjetRequestListener.onSignPayloadRequest with UjetPayloadType.CustomData)
 * for the signed part.
 */
internal class CustomDataDelegate {

    /**
     * Sets both parts of [customData], then runs [onFilled]. When the host cannot sign, the call
     * goes with the unsigned part only.
     */
    fun fill(customData: CallCreateRequest.CustomData, data: UjetCustomData?, onFilled: () -> Unit) {
        val unsigned = data?.getData()
        customData.unsignedCustomData = unsigned
        val payload = HashMap<String, Any>()
        unsigned?.let { payload.putAll(it) }
        // The host is asked on the main thread, as for the sign-in payload.
        Injection.provideAppExecutors().mainThread.execute {
            UjetInternal.getUjetRequestListener().onSignPayloadRequest(
                payload,
                UjetPayloadType.CustomData,
                object : UjetTokenCallback {
                    override fun onToken(token: String?) {
                        customData.signedCustomData = token
                        onFilled()
                    }

                    override fun onError() {
                        Logger.w("Custom data was not signed; it is sent unsigned only")
                        onFilled()
                    }
                })
        }
    }
}
