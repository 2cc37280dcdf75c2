/*
 * Chat entry marking the start of a transfer, adding message text to the base ChatMessage fields.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

class TransferStartedMessage(
    localId: Int,
    sid: String,
    timestamp: Date,
    val message: String,
    time: Long,
) : ChatMessage(localId, sid, timestamp, time)
