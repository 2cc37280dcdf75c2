/*
 * Base for messages that also implement the module manager's ChatMessage entry-point interface,
 * with each constructor forwarding directly to the matching ChatMessage constructor.
 */
package co.lorbemex.android.commons.domain.chat.message.base

import java.util.Date

abstract class SendableChatMessage : ChatMessage,
    co.lorbemex.android.modulemanager.entrypoints.chat.ChatMessage {

    constructor() : super()

    constructor(localId: Int, sid: String, timestamp: Date, messageIndex: Long) : super(
        localId,
        sid,
        timestamp,
        messageIndex
    )

    constructor(
        localId: Int, sid: String, timestamp: Date, messageIndex: Long, groupMessageId: Int?
    ) : super(localId, sid, timestamp, messageIndex, groupMessageId)

    /**
     * Uses the local-timestamp form, so the message index becomes the timestamp's milliseconds.
     */
    constructor(localId: Int, timestamp: Date) : super(localId, timestamp)
}
