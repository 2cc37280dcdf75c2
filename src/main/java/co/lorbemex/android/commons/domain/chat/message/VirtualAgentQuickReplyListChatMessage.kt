/*
 * Quick-reply message variant whose constructor names the buttons options but otherwise forwards
 * every argument unchanged to VirtualAgentQuickReplyChatMessage.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.agent.VirtualAgent
import java.util.Date

class VirtualAgentQuickReplyListChatMessage(
    virtualChatId: Int,
    sid: String,
    timestamp: Date,
    text: String?,
    options: List<QuickReplyButton>,
    virtualAgent: VirtualAgent?,
    messageIndex: Long
) : VirtualAgentQuickReplyChatMessage(
    virtualChatId,
    sid,
    timestamp,
    text,
    options,
    virtualAgent,
    messageIndex
)
