/*
 * Records the end of a chat: whether it ended by timeout, the message to show, and whether the
 * end-chat button view is hidden.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

class ChatEndedMessage : ChatMessage {
    val isTimeout: Boolean
    val message: String
    val hideEndChatButtonView: Boolean

    /**
     * This is the only mutable field; it starts true whichever constructor is used.
     */
    var isDownloadTranscriptButtonVisible: Boolean = true

    /**
     * Goes through the base constructor without sid or local id; the second constructor passes
     * both on.
     */
    constructor(
        id: Int,
        timestamp: Date,
        isTimeout: Boolean,
        message: String,
        hideEndChatButton: Boolean
    ) : super(id, timestamp) {
        this.isTimeout = isTimeout
        this.message = message
        hideEndChatButtonView = hideEndChatButton
    }

    constructor(
        id: Int,
        sid: String,
        timestamp: Date,
        isTimeout: Boolean,
        message: String,
        localId: Long,
        hideEndChatButton: Boolean
    ) : super(id, sid, timestamp, localId) {
        this.isTimeout = isTimeout
        this.message = message
        hideEndChatButtonView = hideEndChatButton
    }
}
