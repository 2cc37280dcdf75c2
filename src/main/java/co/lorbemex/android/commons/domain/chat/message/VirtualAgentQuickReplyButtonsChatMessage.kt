/*
 * Concrete quick-reply message that passes every argument unchanged to
 * VirtualAgentQuickReplyChatMessage, so only its type tells it apart from the list variant.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.agent.VirtualAgent
import java.util.Date

class VirtualAgentQuickReplyButtonsChatMessage(
    virtualChatId: Int,
    sid: String,
    timestamp: Date,
    text: String?,
    quickReplyButtons: List<QuickReplyButton>,
    virtualAgent: VirtualAgent?,
    messageIndex: Long
) : VirtualAgentQuickReplyChatMessage(
    virtualChatId, sid, timestamp, text,
    quickReplyButtons, virtualAgent, messageIndex
)
