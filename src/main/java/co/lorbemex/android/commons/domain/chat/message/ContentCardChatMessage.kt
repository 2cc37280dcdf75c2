/*
 * Represents a chat message made of content cards, tagged with a member identity string.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.ContentCard
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

/**
 * The constructor is private, so instances can only come from the companion factory.
 */
class ContentCardChatMessage private constructor(
    id: Int,
    sid: String,
    timestamp: Date,
    val contentCards: List<ContentCard>,
    val memberIdentity: String,
    localId: Long
) : ChatMessage(id, sid, timestamp, localId) {
    companion object {
        /**
         * Forwards all six arguments in order. No check is made on an empty card list or identity.
         */
        fun createSent(
            id: Int,
            sid: String,
            timestamp: Date,
            contentCards: List<ContentCard>,
            memberIdentity: String,
            localId: Long
        ): ContentCardChatMessage {
            return ContentCardChatMessage(
                id,
                sid,
                timestamp,
                contentCards,
                memberIdentity,
                localId
            )
        }
    }
}
