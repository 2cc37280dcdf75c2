/*
 * Logs the outcome of sending a pre-session verification and ignores the returned
 * VerificationResponse.
 */
package co.lorbemex.android.smartaction.helper

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.UjetError
import co.lorbemex.android.api.response.VerificationResponse
import co.lorbemex.android.libs.logger.Logger

/**
 * Result of sending a pre-session verification.
 */
internal class VerificationCallback : ApiCallback<VerificationResponse> {
    override fun onSuccess(result: VerificationResponse?) {
        Logger.d("Verification sent")
    }

    /**
     * On error only a warning carrying the error's message is logged, and no state changes.
     */
    override fun onError(error: UjetError?) {
        Logger.w("Failed to send the verification: %s", error?.message)
    }
}
