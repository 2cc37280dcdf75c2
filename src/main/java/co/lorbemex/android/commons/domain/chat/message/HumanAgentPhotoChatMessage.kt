/*
 * Models a photo message from a human agent. It extends ChatMessage directly and holds a list of
 * media files, not the single file that MediaChatMessage types carry. It also holds the sending
 * agent, returned by getSenderAgent, and a visibility flag. The agent's name and avatar URL are
 * copied into mutable fields at construction, and createSent is the only way to build one.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

class HumanAgentPhotoChatMessage private constructor(
    localId: Int,
    sid: String,
    timestamp: Date,
    mediaFiles: ArrayList<MediaFile>,
    private val agent: Agent?,
    time: Long,
    sequence: Int?,
    isVisible: Boolean
) : ChatMessage(
    localId, sid, timestamp, time, sequence
) {

    /**
     * Kotlin assignment keeps the caller's list itself, not a copy, so later changes to that list
     * show through here.
     */
    var mediaFiles: ArrayList<MediaFile> = mediaFiles
    var agentName: String? = agent?.displayName
    var agentAvatarUrl: String? = agent?.avatarUrl
    /**
     * Starts as the value given to createSent and can be changed afterwards.
     */
    var isVisible = isVisible

    override fun getSenderAgent(): Agent? {
        return agent
    }

    companion object {
        fun createSent(
            localId: Int,
            sid: String,
            timestamp: Date,
            mediaFiles: ArrayList<MediaFile>,
            agent: Agent?,
            time: Long,
            sequence: Int?,
            isVisible: Boolean
        ): HumanAgentPhotoChatMessage {
            return HumanAgentPhotoChatMessage(
                localId, sid, timestamp, mediaFiles, agent, time, sequence, isVisible
            )
        }
    }
}
