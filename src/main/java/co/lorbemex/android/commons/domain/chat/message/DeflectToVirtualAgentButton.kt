/*
 * A quick-reply button that carries only the escalation id for a virtual-agent deflection.
 */
package co.lorbemex.android.commons.domain.chat.message

class DeflectToVirtualAgentButton(
    title: String,
    val escalationId: Int
) : QuickReplyButton(title)
