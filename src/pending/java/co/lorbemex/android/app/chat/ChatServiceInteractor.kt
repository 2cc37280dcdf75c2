package co.lorbemex.android.app.chat

import co.lorbemex.android.commons.domain.chat.message.base.SendableChatMessage

/**
 * Requests from the chat service interactor, such as sending a message.
 */
internal interface ChatServiceInteractor {

    fun isSendable(text: String): Boolean

    /**
     * The outcome is reported as a Boolean, so callers must handle a false result.
     */
    fun enqueueMessage(message: SendableChatMessage): Boolean

    fun markAsRead()

    fun sendTypingStatus(status: String)

    fun resetSession()

    fun hasActiveChat(): Boolean

    fun isConnected(): Boolean

    /**
     * This is null when no chat id is available.
     */
    fun getChatId(): String?

    fun saveDraft(text: String?)

    fun setTyping(typing: Boolean)

    fun disconnect()

    fun setAgentName(agentName: String?)

    fun setUnreadCount(count: Int)

    fun requestTransfer()

    fun onStop2()
}
