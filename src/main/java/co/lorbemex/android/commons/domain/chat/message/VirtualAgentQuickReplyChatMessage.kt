/*
 * Sealed base for virtual-agent messages that carry quick-reply options, a visibility flag for
 * them, and the agent reported as sender.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.agent.VirtualAgent
import java.util.Date

sealed class VirtualAgentQuickReplyChatMessage(
    virtualChatId: Int,
    sid: String,
    timestamp: Date,
    text: String?,
    val quickReplyButtons: List<QuickReplyButton>,
    private val virtualAgent: VirtualAgent?,
    messageIndex: Long
) : VirtualAgentChatMessage(
    virtualChatId,
    sid,
    timestamp,
    text,
    virtualAgent,
    messageIndex
) {

    /**
     * Starts true and stays mutable, so callers can hide the options later without rebuilding the
     * message.
     */
    var quickReplyButtonsVisible = true

    override fun getSenderAgent(): VirtualAgent? = virtualAgent
}
