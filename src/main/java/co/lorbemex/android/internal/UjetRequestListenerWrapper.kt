package co.lorbemex.android.internal

import android.app.Application

import co.lorbemex.android.UjetPayloadType
import co.lorbemex.android.UjetRequestListener
import co.lorbemex.android.UjetTokenCallback

import java.lang.ref.WeakReference

/**
 * Forwards the SDK's requests to the host Application (which implements UjetRequestListener)
 * without keeping it alive. Once the Application is gone, a sign request fails through the
 * callback and no push token is given.
 */
internal class UjetRequestListenerWrapper(application: Application) : UjetRequestListener {

    val applicationReference = WeakReference(application)

    private val listener: UjetRequestListener?
        get() = applicationReference.get() as? UjetRequestListener

    override fun onSignPayloadRequest(
        payload: Map<String, Any>,
        ujetPayloadType: UjetPayloadType,
        tokenCallback: UjetTokenCallback
    ) {
        listener?.onSignPayloadRequest(payload, ujetPayloadType, tokenCallback)
            ?: tokenCallback.onError()
    }

    override fun onRequestPushToken(): String? {
        return listener?.onRequestPushToken()
    }
}
