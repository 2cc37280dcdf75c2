/*
 * A chat message holding marker text. A null raw message reads as the literal string "null", not
 * as an empty string.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

class DividerMarkerChatMessage(
    id: Int,
    sid: String,
    timestamp: Date,
    private val rawMessage: String?,
    localId: Long
) : ChatMessage(id, sid, timestamp, localId) {
    val message: String
        get() = rawMessage ?: "null"
}
