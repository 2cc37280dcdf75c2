/*
 * A quick-reply button for email deflection, with an escalation id and an optional menu path.
 */
package co.lorbemex.android.commons.domain.chat.message

class DeflectToEmailButton(
    title: String,
    val deflectionType: String,
    val menuPath: String?,
    val escalationId: Int,
) : QuickReplyButton(title)
