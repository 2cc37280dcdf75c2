/*
 * Sends the device id and the transport provider type in the JSON body. On a usable answer it
 * stores the returned identity before passing the token on, so identity is already set when
 * onSuccess runs. Any error or empty token ends in onFailure with a log line and leaves identity
 * as it was.
 */
package co.lorbemex.android.service.chat

import android.content.Context
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.request.ChatCreateTokenRequest
import co.lorbemex.android.api.response.ChatToken
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.common.chat.ChatAccessTokenFetcher

/**
 * Fetches the transport access token of a chat (POST chats/{chatId}/token) for this device. The
 * token's identity is the end user's identity in the conversation.
 */
internal class ChatAccessTokenFetcherImpl(
    private val context: Context,
    private val apiManager: ApiManager,
    private val chatId: Int,
    private val providerType: String
) : ChatAccessTokenFetcher {

    /**
     * Volatile, so a value written in the response callback is visible to readers on other
     * threads. Only fetch sets it, and it stays null until a fetch returns a token.
     */
    @Volatile
    var identity: String? = null
        private set

    override fun fetch(taskId: String, onSuccess: (String) -> Unit, onFailure: () -> Unit) {
        // With no auth token or payload, the device id falls back to 0 and the request is still
        // sent.
        val deviceId = Injection.provideAuthenticator(context).authToken?.payload?.deviceId ?: 0
        val request = HttpRequest.Builder(apiManager.domain, "chats/{chatId}/token", HttpMethod.Post)
            .addPathParam("chatId", chatId)
            .setJsonBody(Uson.getInstance().serialize(ChatCreateTokenRequest(deviceId, providerType)))
            .addHeader("Content-Type", "application/json")
            .build()
        apiManager.runner.enqueue(request, ChatToken::class.java, object : ApiCallback<ChatToken> {
            override fun onResponse(request: HttpRequest, response: ApiResponse<ChatToken>) {
                val token = response.body?.getToken()
                // Success depends only on a non-empty token in the body, and the status code is
                // just logged.
                if (token.isNullOrEmpty()) {
                    Logger.w("No chat token for the chat %d (%d)", chatId, response.statusCode)
                    onFailure()
                    return
                }
                // Set before onSuccess so the caller can read identity inside its callback. It
                // becomes null when the body carries no identity.
                identity = response.body?.getIdentity()
                onSuccess(token)
            }

            // Failures reported with a throwable, where no response is parsed, also end in
            // onFailure and leave identity untouched.
            override fun onFailure(request: HttpRequest, throwable: Throwable) {
                Logger.w(throwable, "Failed to fetch the chat token for the chat %d", chatId)
                onFailure()
            }
        })
    }
}
