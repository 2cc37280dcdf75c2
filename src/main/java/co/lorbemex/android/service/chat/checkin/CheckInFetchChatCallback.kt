/*
 * Forwards a fetched Chat to the callback: the response body for any response, whatever its status
 * code, and null when the request fails.
 */
package co.lorbemex.android.service.chat.checkin

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.data.model.Chat

internal class CheckInFetchChatCallback(private val callback: (Chat?) -> Unit) : ApiCallback<Chat> {
    override fun onFailure(call: HttpRequest, throwable: Throwable) {
        callback(null)
    }

    override fun onResponse(call: HttpRequest, response: ApiResponse<Chat>) {
        callback(response.body)
    }
}
