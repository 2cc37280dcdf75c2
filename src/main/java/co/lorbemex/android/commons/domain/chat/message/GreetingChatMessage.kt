/*
 * Greeting message that always carries a server id and server timestamp; user role defaults to
 * empty and markdown support to false.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

internal class GreetingChatMessage(
    localId: Int,
    sid: String,
    timestamp: Date,
    val message: String,
    serverTimeStamp: Long,
    val userRole: String = "",
    val isMarkDownSupported: Boolean = false
) : ChatMessage(localId, sid, timestamp, serverTimeStamp)
