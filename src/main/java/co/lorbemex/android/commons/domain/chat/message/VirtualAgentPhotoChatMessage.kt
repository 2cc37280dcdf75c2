/*
 * Represents a photo sent by a virtual agent, built directly on ChatMessage rather than on
 * DocumentChatMessage. It exposes the photo's URL and the agent's name and avatar, and the private
 * constructor leaves createSent as the only way to build one.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.domain.agent.VirtualAgent
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

class VirtualAgentPhotoChatMessage private constructor(
    localId: Int,
    sid: String,
    timestamp: Date,
    photoFile: MediaFile,
    private val virtualAgent: VirtualAgent?,
    messageIndex: Long
) : ChatMessage(localId, sid, timestamp, messageIndex) {

    /**
     * Kept private, so callers reach the photo file only through photoUrl.
     */
    private var mediaFile = photoFile

    var agentName: String? = virtualAgent?.displayName

    val agentAvatarUrl: String?
        get() = virtualAgent?.avatarUrl

    /**
     * Java callers read it through getPhotoUrl().
     */
    val photoUrl: String?
        get() = mediaFile.url

    companion object {
        fun createSent(
            localId: Int,
            sid: String,
            timestamp: Date,
            mediaFile: MediaFile,
            agent: VirtualAgent?,
            messageIndex: Long
        ): VirtualAgentPhotoChatMessage {
            return VirtualAgentPhotoChatMessage(
                localId, sid, timestamp,
                mediaFile, agent, messageIndex
            )
        }
    }

    /**
     * Returning the agent lets code holding any ChatMessage find the sender, since the base
     * implementation returns null.
     */
    override fun getSenderAgent(): VirtualAgent? = virtualAgent
}
