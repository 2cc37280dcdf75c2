/*
 * Message from a human agent, with agent id, name and avatar taken from the optional Agent at
 * construction and a remaining-attempts count passed to ChatMessage.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

internal class HumanAgentChatMessage(
    localId: Int,
    sid: String,
    timestamp: Date,
    message: String?,
    private val agent: Agent?,
    serverTimeStamp: Long,
    remainAttempts: Int?,
    val isMarkDownSupported: Boolean = false
) : ChatMessage(localId, sid, timestamp, serverTimeStamp, remainAttempts) {

    private val rawMessage = message

    /**
     * Never null: a missing text reads as an empty string.
     */
    val message
        get() = rawMessage ?: ""

    /**
     * Falls back to 0 without an agent; these vars can change later while getSenderAgent still
     * returns the original agent.
     */
    var agentId: Int = agent?.id ?: 0

    var agentName: String? = agent?.displayName

    var agentAvatarUrl: String? = agent?.avatarUrl

    override fun getSenderAgent(): Agent? {
        return agent
    }
}
