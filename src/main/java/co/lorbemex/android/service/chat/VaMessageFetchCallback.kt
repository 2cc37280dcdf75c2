/*
 * Routes a fetched VA message text to one of two lambdas. A non-blank body goes to onSuccess,
 * while a null or blank body or any request failure goes to onEmpty; messageId only appears in log
 * output.
 */
package co.lorbemex.android.service.chat

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.libs.logger.Logger

internal class VaMessageFetchCallback(private val onSuccess: (String) -> Unit, private val onEmpty: () -> Unit, private val messageId: Int) : ApiCallback<String> {
    override fun onFailure(call: HttpRequest, throwable: Throwable) {
        // onEmpty runs before the log call, so callers handle a failed fetch exactly as they
        // handle an empty one.
        onEmpty()
        Logger.warn("Failed to fetch chat message : ${throwable.stackTrace}")
    }

    override fun onResponse(call: HttpRequest, response: ApiResponse<String>) {
        val message = response.body
        if (message.isNullOrBlank()) {
            onEmpty()
            Logger.info("Got empty VA message for message id $messageId")
            return
        }

        // Invoked as the property: a plain call would reach ApiCallback's own onSuccess, which does nothing.
        onSuccess.invoke(message)
    }
}
