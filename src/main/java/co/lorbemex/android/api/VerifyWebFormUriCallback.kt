package co.lorbemex.android.api

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes the coroutine waiting in verifyWebFormUri with the outcome of the form URI check as a
 * Result<String>.
 */
class VerifyWebFormUriCallback(private val continuation: CancellableContinuation<Result<String>>) :
    ApiCallback<String> {
    override fun onFailure(request: HttpRequest, throwable: Throwable) {
        // Skipped when the continuation is cancelled or already resumed, as in onResponse.
        if (continuation.isActive) {
            continuation.resume(Result.failure(throwable))
        }
    }

    override fun onResponse(request: HttpRequest, response: ApiResponse<String>) {
        if (continuation.isActive) {
            with(response) {
                // Only 200 counts as success, and a missing body becomes an empty string; a 403,
                // for example, yields "API error: 403".
                if (statusCode == 200) {
                    continuation.resume(Result.success(body ?: ""))
                } else {
                    continuation.resume(Result.failure(Exception("API error: $statusCode")))
                }
            }
        }
    }
}
