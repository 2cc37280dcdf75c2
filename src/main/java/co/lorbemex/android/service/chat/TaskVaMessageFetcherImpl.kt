/*
 * Builds the message path from the constructor's chat id and the given task id, which serves as
 * the message id. It asks for the body as a plain String and leaves the choice between onSuccess
 * and onFailure to VaMessageFetchCallback, which also receives the task id.
 */
package co.lorbemex.android.service.chat

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.modulemanager.common.chat.TaskVaMessageFetcher

/**
 * Fetches the text of a task virtual agent's server message (GET chats/{chatId}/messages/{id}).
 */
internal class TaskVaMessageFetcherImpl(
    private val apiManager: ApiManager,
    private val chatId: Int
) : TaskVaMessageFetcher {

    override fun fetch(taskId: Int, onSuccess: (String) -> Unit, onFailure: () -> Unit) {
        val request = HttpRequest.Builder(apiManager.domain, "chats/{chatId}/messages/{messageId}", HttpMethod.Get)
            .addPathParam("chatId", chatId)
            .addPathParam("messageId", taskId)
            .build()
        apiManager.runner.enqueue(request, String::class.java, VaMessageFetchCallback(onSuccess, onFailure, taskId))
    }
}
