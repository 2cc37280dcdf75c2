/*
 * A no-op ChatTransport for any ChatMessage subtype: connecting, typing signals and sending all
 * just log one fixed debug message through the injected Logger.
 */
package co.lorbemex.android.modulemanager.entrypoints.chat

import co.lorbemex.android.modulemanager.entrypoints.log.Logger

internal class DefaultChatTransport<T : ChatMessage>(
    private val logger: Logger
) : ChatTransport<T> {

    companion object {
        private const val LOG_MESSAGE =
            "This is a placeholder in case of a missing chat transport dependency"
    }

    override fun connect() = logger.d(LOG_MESSAGE)

    override fun disconnect() = logger.d(LOG_MESSAGE)

    /**
     * Logs on each read and always answers DISCONNECTED, whatever calls came before.
     */
    override val state: ChatTransportState
        get() {
            logger.d(LOG_MESSAGE)
            return ChatTransportState.DISCONNECTED
        }

    override fun onTypingStarted() = logger.d(LOG_MESSAGE)

    override fun onTypingStopped() = logger.d(LOG_MESSAGE)

    /**
     * The message is dropped after logging, so nothing is delivered and no listener is notified.
     */
    override fun send(chatMessage: T) = logger.d(LOG_MESSAGE)

    override fun sendMessagePreview(chatMessage: ChatMessage) = logger.d(LOG_MESSAGE)
}
