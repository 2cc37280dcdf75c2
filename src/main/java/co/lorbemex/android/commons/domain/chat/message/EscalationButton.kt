/*
 * A QuickReplyButton subtype distinguished only by its class, adding no behaviour.
 */
package co.lorbemex.android.commons.domain.chat.message

internal class EscalationButton(title: String) : QuickReplyButton(title)
