/*
 * Models a document message sent by a human agent. It extends DocumentChatMessage with the sending
 * agent, which getSenderAgent returns, and copies that agent's avatar URL and display name into
 * mutable fields. Instances come only from createSent, because the constructor is private.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.domain.agent.Agent
import java.util.Date

class HumanAgentDocumentChatMessage private constructor(
    localId: Int,
    sid: String,
    timestamp: Date,
    mediaFile: MediaFile,
    private val agent: Agent?,
    time: Long,
    sequence: Int?
) : DocumentChatMessage(
    localId, sid, timestamp, mediaFile, time, sequence
) {
    /**
     * Both fields are read from agent once, at construction, not on each access. Both stay null
     * when agent is null, and either can be reassigned afterwards.
     */
    var agentAvatarUrl: String? = agent?.avatarUrl
    var agentName: String? = agent?.displayName

    override fun getSenderAgent(): Agent? {
        return agent
    }

    companion object {
        fun createSent(
            localId: Int,
            sid: String,
            timestamp: Date,
            mediaFile: MediaFile,
            agent: Agent?,
            time: Long,
            sequence: Int?
        ): HumanAgentDocumentChatMessage {
            return HumanAgentDocumentChatMessage(localId, sid, timestamp, mediaFile, agent, time, sequence)
        }
    }
}
