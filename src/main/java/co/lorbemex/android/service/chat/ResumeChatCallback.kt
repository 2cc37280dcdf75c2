/*
 * Handles the answer to ChatManager.resume's requeue request: a returned chat goes through
 * updateChat, and a failure is logged and reported as onQueueFailed.
 */
package co.lorbemex.android.service.chat

import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.libs.logger.Logger

internal class ResumeChatCallback(private val manager: ChatManager,
                                  private val chatId: Int) : TaskCallback<Chat> {

    override fun onTaskSuccess(queuedChat: Chat) {
        manager.updateChat(queuedChat)
    }

    override fun onTaskFailure() {
        Logger.w("Failed to queue the chat %d", chatId)
        manager.chatStatusListener?.onQueueFailed()
    }

}
