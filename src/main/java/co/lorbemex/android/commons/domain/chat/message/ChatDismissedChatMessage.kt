/*
 * A chat message that adds only an optional status string to the base id, sid, timestamp and local
 * id.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

class ChatDismissedChatMessage(
    id: Int,
    sid: String,
    timestamp: Date,
    localId: Long,
    val status: String?,
) : ChatMessage(id, sid, timestamp, localId)
