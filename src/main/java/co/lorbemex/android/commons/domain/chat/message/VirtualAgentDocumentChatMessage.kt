/*
 * Wraps a document attachment as a chat message sent by a virtual agent, adding the agent's name
 * and avatar to what DocumentChatMessage holds. The constructor is private, so createSent is the
 * only way to build one.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.domain.agent.VirtualAgent
import java.util.Date

class VirtualAgentDocumentChatMessage private constructor(
        localId: Int,
        sid: String,
        timestamp: Date,
        file: MediaFile,
        private val virtualAgent: VirtualAgent?,
        messageIndex: Long
) : DocumentChatMessage(localId, sid, timestamp, file, messageIndex) {

    /**
     * Read from the agent once at construction and writable afterwards, while agentAvatarUrl reads
     * the agent again on every access.
     */
    var agentName: String? = virtualAgent?.displayName

    val agentAvatarUrl: String?
        get() = virtualAgent?.avatarUrl

    companion object {
        fun createSent(
                localId: Int,
                sid: String,
                timestamp: Date,
                mediaFile: MediaFile,
                agent: VirtualAgent?,
                messageIndex: Long
        ): VirtualAgentDocumentChatMessage {
            return VirtualAgentDocumentChatMessage(
                    localId, sid, timestamp,
                    mediaFile, agent, messageIndex
            )
        }
    }

    override fun getSenderAgent(): VirtualAgent? = virtualAgent
}
