/*
 * Receives one chat history page for ChatHistoryManager. It marks the manager loaded whatever the
 * outcome, and only on HTTP 200 with a readable body does it advance the offset and apply the page
 * with the request's reset flag.
 */
package co.lorbemex.android.service.chat

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.data.model.ChatHistory
import co.lorbemex.android.libs.logger.Logger

internal class ChatHistoryRequestCallback(
    private val manager: ChatHistoryManager,
    private val pageSize: Int,
    private val reset: Boolean,
) : ApiCallback<ChatHistory> {

    override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<ChatHistory>) {

        manager.loaded = true

        // The raw body is deserialized here, and a null result is treated like an error, leaving
        // the offset and messages unchanged.
        val chatHistory = Uson.getInstance().deserialize<ChatHistory>(response.rawBody,
            ChatHistory::class.java)

        // If a successful response has no nextOffset, the offset moves on by one page. For
        // example, offset 1 with pageSize 20 becomes 21. On failure the offset stays.
        if (response.statusCode == 200 && chatHistory != null) {
            manager.offset = chatHistory.pagination?.nextOffset
                ?: (manager.offset + pageSize)
        }

        if (response.statusCode == 200 && chatHistory != null) {
            manager.applyChatHistory(reset, chatHistory)
        } else {
            Logger.warn("Failed to get chat history")
        }
    }

    /**
     * Nothing is applied and the offset stays, so a later non-reset request asks for the same
     * page.
     */
    override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
        manager.loaded = true
        Logger.error(throwable, "Failed to get chat history")
    }
}
