package co.lorbemex.android.modulemanager.entrypoints.chat

/**
 * The connection of a chat: sends messages and typing state; events go to its listener.
 */
interface ChatTransport<T : ChatMessage> {
    fun connect()

    fun disconnect()

    val state: ChatTransportState

    fun onTypingStarted()

    fun onTypingStopped()

    fun send(chatMessage: T)

    fun sendMessagePreview(chatMessage: ChatMessage)
}
