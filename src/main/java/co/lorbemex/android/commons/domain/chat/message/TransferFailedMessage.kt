/*
 * Chat entry marking a failed transfer with only the base fields. Its constructor takes timestamp
 * before sid, the reverse of the base call.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

class TransferFailedMessage(
    localId: Int,
    timestamp: Date,
    sid: String,
    time: Long,
) : ChatMessage(localId, sid, timestamp, time)
