/*
 * Models a notification entry in the chat with message text and a member identity. It also says
 * whether the text may be shown as Markdown, which defaults to false.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

class NotificationMessage(
    localId: Int,
    sid: String,
    timestamp: Date,
    val message: String,
    val memberIdentity: String,
    time: Long,
    val isMarkDownSupported: Boolean = false
) : ChatMessage(localId, sid, timestamp, time)
