package co.lorbemex.android.app.chat

import co.lorbemex.android.commons.domain.chat.message.base.SendableChatMessage

/**
 * Requests from the chat screen to the chat service, such as sending a message.
 */
internal interface ChatServiceInteractor {

    /**
     * Sends a text message; false when there is no connected chat to send it in.
     */
    fun sendChatMessage(text: String): Boolean

    /**
     * The outcome is reported as a Boolean, so callers must handle a false result.
     */
    fun enqueueMessage(message: SendableChatMessage): Boolean

    fun markAsRead()

    /**
     * Ends the chat; [endedBy] is "end_user", "agent" or "timeout".
     */
    fun endChat(endedBy: String)

    fun onTypingStarted()

    fun onTypingStopped()

    fun resumeChat(): Boolean

    /**
     * Stops the chat service once the chat is over.
     */
    fun finish(): Boolean

    /**
     * This is null when no chat id is available.
     */
    fun getChatId(): String?

    fun saveDraft(text: String?)

    /**
     * Asks to rejoin the chat after check-in; [afterHoursIsDeflection] picks the deflection
     * screen over the closed page if the chat turns out to be after hours.
     */
    fun rejoinChat(afterHoursIsDeflection: Boolean)

    fun disconnect()

    fun sendMessagePreview(text: String?)

    fun setUnreadCount(count: Int)

    fun onStop2()
}
