package co.lorbemex.android.commons.domain.chat.message.base

import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.commons.domain.chat.message.ChatMessageStatus
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.entrypoints.log.Logger
import java.util.Date

abstract class ChatMessage : Comparable<ChatMessage> {

    /**
     * Extra sub index that keeps the order of messages in the same group
     * predictable.
     */
    var messageSubIndex: Double? = null

    var messageStatus = ChatMessageStatus.Sending
    protected val logger = EntryPointFactory.provideEntryPoint(Logger::class.java)
    /**
     * Defaults to creation time so compareTo always has a timestamp, even with the no-arg
     * constructor.
     */
    private var storedTimestamp: Date = Date()

    var localId: Int = 0

    var sid: String? = null

    /**
     * Locally generated timestamp; takes precedence over the stored one when set
     */
    var localTimestamp: Date? = null

    /**
     * The message index in its conversation.
     */
    var messageIndex: Long? = null

    /**
     * Group ID of the message; messages of the same group are ordered by [messageSubIndex]
     */
    var groupMessageId: Int? = null

    /**
     * Message timestamp; the local timestamp is returned when it is set.
     */
    var timestamp: Date
        get() = localTimestamp ?: storedTimestamp
        set(value) {
            // Writes only the stored value. While localTimestamp is set, the getter keeps
            // returning it.
            storedTimestamp = value
        }

    constructor()

    constructor(
        localId: Int, sid: String, timestamp: Date, messageIndex: Long, groupMessageId: Int?
    ) {
        this.localId = localId
        this.storedTimestamp = timestamp
        this.sid = sid
        this.messageIndex = messageIndex
        this.groupMessageId = groupMessageId
    }

    constructor(localId: Int, sid: String, timestamp: Date, messageIndex: Long) {
        this.localId = localId
        this.storedTimestamp = timestamp
        this.sid = sid
        this.messageIndex = messageIndex
    }

    /**
     * For locally created messages, the epoch millis of the local timestamp serve as the index.
     * The timestamp is also stored, so sorting works before any server value arrives.
     */
    constructor(localId: Int, localTimestamp: Date) {
        this.localId = localId
        this.localTimestamp = localTimestamp
        this.storedTimestamp = localTimestamp
        this.messageIndex = localTimestamp.time
    }

    fun assignSubIndex(assigningCount: Int) {
        // Index 5 with count 3 gives 5.3. A count of 10 or more reaches past the next index: 12
        // gives 6.2. A null index gives a null sub index.
        messageSubIndex = messageIndex?.plus(assigningCount / 10.0)
    }

    open fun messageByEndUser(): Boolean = false

    open fun getSenderAgent(): Agent? = null

    /**
     * Messages with an index sort before those without. Two messages without an index compare
     * as equal. Within a shared group, order follows
     * messageSubIndex. Otherwise it follows the stored timestamp, not localTimestamp.
     */
    override fun compareTo(other: ChatMessage) = when {
        messageIndex != null && other.messageIndex == null -> -1
        messageIndex == null && other.messageIndex == null -> 0
        messageIndex == null -> 1 // only this one has no index
        // Non-null from now on
        // they come from a same group
        groupMessageId != null && groupMessageId == other.groupMessageId -> {
            // A missing sub index on either message counts as 0.0.
            (messageSubIndex ?: 0.0).compareTo(other.messageSubIndex ?: 0.0)
        }
        else -> storedTimestamp.compareTo(other.storedTimestamp)
    }
}
