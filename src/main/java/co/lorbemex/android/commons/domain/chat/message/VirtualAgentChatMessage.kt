/*
 * Models a message from a virtual agent. Its nullable raw text is exposed as a non-null message,
 * and it also carries the agent's name, avatar and Markdown flag.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.agent.VirtualAgent
import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage
import java.util.Date

open class VirtualAgentChatMessage constructor(
    localId: Int,
    sid: String,
    timestamp: Date,
    message: String?,
    private val virtualAgent: VirtualAgent?,
    time: Long,
    val isMarkDownSupported: Boolean = false
) : ChatMessage(localId, sid, timestamp, time) {

    /**
     * The name is copied once and can be reassigned, while agentAvatarUrl below is read from
     * virtualAgent on every access.
     */
    var agentName: String? = virtualAgent?.displayName;
    val agentAvatarUrl: String?
        get() = virtualAgent?.avatarUrl

    private val rawMessage = message

    /**
     * A null raw message reads as an empty string, so callers never receive null.
     */
    val message: String
        get() = rawMessage ?: ""

    override fun getSenderAgent(): VirtualAgent? {
        return virtualAgent;
    }
}
