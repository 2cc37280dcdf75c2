/*
 * Events a chat transport reports back to its owner, typed by the message class that transport
 * sends.
 */
package co.lorbemex.android.modulemanager.entrypoints.chat

import java.util.Date

interface ChatTransportListener<T : ChatMessage> {
    fun onTransportStateChanged(state: ChatTransportState)

    fun onMessageSent(chatMessage: T)

    fun onMessageSendFailed(chatMessage: T)

    fun onMemberJoined(identity: String)

    fun onMemberLeft(identity: String)

    fun onTypingStarted(identity: String)

    fun onTypingEnded(identity: String)

    /**
     * The chat service parses body together with sid, author, date and index into chat messages.
     */
    fun onMessageReceived(sid: String, body: String, author: String?, date: Date, index: Long)
}
