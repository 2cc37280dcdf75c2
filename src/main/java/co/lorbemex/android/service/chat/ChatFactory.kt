/*
 * create builds a chat request from the menu id, the device's current locale language and the
 * unsigned custom data of the start options, then posts it. The answer is sorted into exactly one
 * final callback: onCreateError, onNoTransports or onCreateChat. onQueueStatus may come first as
 * an extra notice before either of the last two. A chat is only handed over when ChatManager finds
 * a transport factory for it.
 */
package co.lorbemex.android.service.chat

import android.content.Context
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.request.ChatCreateRequest
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.constant.ChatStatus
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.libs.logger.Logger

/**
 * Creates a chat for a menu (POST chats) and checks that the app has a transport for it.
 */
internal class ChatFactory(
    private val context: Context,
    private val apiManager: ApiManager,
    private val ujetContext: UjetContext
) {

    interface Callback {
        fun onQueueStatus(code: Int)

        /**
         * code is the HTTP status, or 0 when the request failed without a response, in which case
         * errorMessage is the throwable's message.
         */
        fun onCreateError(code: Int, errorMessage: String?)

        fun onCreateChat(chat: Chat)

        fun onNoTransports()
    }

    fun create(menuId: Int, callback: Callback) {
        val request = ChatCreateRequest().apply {
            chat = ChatCreateRequest.Chat().also {
                it.menuId = menuId
                // Only the language part of the locale is sent, so en_US gives en.
                it.language = LocaleUtil.getCurrentLocale(context).language
                // Left null when the start options carry no custom data.
                it.customData.unsignedCustomData = ujetContext.customData?.getData()
            }
        }
        val httpRequest = HttpRequest.Builder(apiManager.domain, "chats", HttpMethod.Post)
            .setJsonBody(Uson.getInstance().serialize(request))
            .addHeader("Content-Type", "application/json")
            .build()
        apiManager.runner.enqueue(httpRequest, Chat::class.java, object : ApiCallback<Chat> {
            override fun onResponse(request: HttpRequest, response: ApiResponse<Chat>) {
                val chat = response.body
                // Status 400 and above, or an answer without a body, count as create errors with
                // the server's message. No queue or transport check is run for them.
                if (response.statusCode >= 400 || chat == null) {
                    callback.onCreateError(response.statusCode, response.message)
                    return
                }
                // A queued chat is reported with the answer's status code before it is handed
                // over.
                if (chat.chatStatus == ChatStatus.Queued) {
                    callback.onQueueStatus(response.statusCode)
                }
                // Checked after the queue notice, so a queued chat without a transport gets
                // onQueueStatus and then onNoTransports.
                if (ChatManager.getTransportFactory(chat) == null) {
                    Logger.w("No chat transport for %s", chat.transportType)
                    callback.onNoTransports()
                    return
                }
                callback.onCreateChat(chat)
            }

            override fun onFailure(request: HttpRequest, throwable: Throwable) {
                Logger.w(throwable, "Failed to create a chat for the menu %d", menuId)
                callback.onCreateError(0, throwable.message)
            }
        })
    }
}
