/*
 * Receives the host app's answer to the sign-payload request. A token goes to processSignedToken,
 * while an error marks this seq complete without notifying listeners and broadcasts the close-SDK
 * intent locally.
 */
package co.lorbemex.android.api.lib

import android.content.Intent
import co.lorbemex.android.UjetTokenCallback
import kotlin.math.max

internal class RequestSignedPayloadCallback(
    private val authenticator: Authenticator,
    private val seq: Int
) : UjetTokenCallback {

    override fun onError() {
        this.authenticator.completedSeq = max(this.authenticator.completedSeq, this.seq)
        this.authenticator.broadcastManager.sendBroadcast(Intent("co.lorbemex.broadcast.close_sdk"))
    }

    override fun onToken(token: String?) {
        // Processing signed payload
        Authenticator.processSignedToken(this.authenticator, this.seq, token)
    }
}
