/*
 * Chat message carrying a web form and a member identity string, both exposed as read-only
 * properties.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.WebForm
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

class WebFormChatMessage private constructor(
        localId: Int,
        sid: String,
        timestamp: Date,
        val webForm: WebForm,
        val memberIdentity: String,
        messageIndex: Long
) : ChatMessage(localId, sid, timestamp, messageIndex) {

    companion object {
        /**
         * Forwards its arguments unchanged to the private constructor, which sets no group id, so
         * until groupMessageId is assigned, ChatMessage.compareTo orders this message by its
         * stored timestamp.
         */
        fun createSent(
                localId: Int,
                sid: String,
                timestamp: Date,
                webForm: WebForm,
                memberIdentity: String,
                messageIndex: Long
        ): WebFormChatMessage {
            return WebFormChatMessage(localId, sid, timestamp, webForm, memberIdentity, messageIndex)
        }
    }
}
