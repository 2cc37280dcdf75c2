/*
 * Models a video sent by a virtual agent, stored through DocumentChatMessage like a document and
 * carrying the agent's name and avatar.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.domain.agent.VirtualAgent
import java.util.Date

class VirtualAgentVideoChatMessage private constructor(
        localId: Int,
        sid: String,
        timestamp: Date,
        file: MediaFile,
        private val virtualAgent: VirtualAgent?,
        messageIndex: Long
) : DocumentChatMessage(localId,
        sid,
        timestamp,
        file,
        messageIndex) {

    /**
     * Read from the agent once at construction, while agentAvatarUrl reads the agent on every
     * access.
     */
    var agentName: String? = virtualAgent?.displayName

    val agentAvatarUrl: String?
        get() = virtualAgent?.avatarUrl

    companion object {
        /**
         * Unlike the other createSent factories, this one takes no local id and always passes 0
         * for it.
         */
        fun createSent(
                sid: String,
                timestamp: Date,
                mediaFile: MediaFile,
                agent: VirtualAgent?,
                messageIndex: Long
        ): VirtualAgentVideoChatMessage {
            return VirtualAgentVideoChatMessage(
                0, sid, timestamp,  mediaFile, agent, messageIndex)
        }
    }

    override fun getSenderAgent(): VirtualAgent? = virtualAgent
}
