/*
 * Each outcome of the transcript download resumes the waiting coroutine with a Result, and is
 * dropped if the coroutine is no longer active.
 */
package co.lorbemex.android.api

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.data.model.ChatTranscriptResponse
import co.lorbemex.android.libs.logger.Logger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 *  This class is used to support transforming the download API from call backs to coroutines
 */
class DownloadChatPdfTranscriptCallback(
    private val continuation: CancellableContinuation<Result<ChatTranscriptResponse>>
) : ApiCallback<ChatTranscriptResponse> {
    override fun onFailure(request: HttpRequest, throwable: Throwable) {
        // The isActive guard keeps a cancelled or already resumed continuation from being resumed
        // again.
        if (continuation.isActive) {
            continuation.resume(Result.failure(throwable))
            Logger.error("Chat Transcript PDF Download error: ${throwable.message}")
        }
    }

    override fun onResponse(request: HttpRequest, response: ApiResponse<ChatTranscriptResponse>) {
        if (continuation.isActive) {
            // Success needs status 200 and a non-null body; a 404, or a 200 with no body, instead
            // resumes with an exception such as "Download transcript error: 404".
            response.takeIf { it.statusCode == 200 }?.body?.let {
                continuation.resume(Result.success(it))
            } ?: Result.failure<ChatTranscriptResponse>(
                Exception("Download transcript error: ${response.statusCode}")
            ).also {
                Logger.error("Chat Transcript PDF Download error ${response.statusCode}: ${response.message}")
                continuation.resume(it)
            }
        }
    }
}
