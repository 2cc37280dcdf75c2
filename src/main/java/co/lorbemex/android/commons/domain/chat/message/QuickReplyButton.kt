/*
 * Maps a ChatButtonMessage to a button subtype by its action string. quick_reply gives a text
 * button, quick_reply_link gives a link button with optional event params, and escalation gives an
 * escalation button. Any other action, or a missing required field, yields null.
 */
package co.lorbemex.android.commons.domain.chat.message

sealed class QuickReplyButton constructor(
    val title: String,
    val link: String? = null,
    val eventParams: HashMap<String, Any>? = null
) {
    companion object {
        @JvmStatic
        fun fromChatButtonMessage(chatButtonMessage: ChatButtonMessage): QuickReplyButton? {
            var quickReplyButton: QuickReplyButton? = null

            // Matching is exact, so an action such as "Quick_Reply" hits no branch and the result
            // stays null.
            when(chatButtonMessage.action) {
                "quick_reply" -> {
                    chatButtonMessage.title?.let {
                        quickReplyButton = QuickReplyTextButton(it)
                    }
                }

                "quick_reply_link" -> {
                    // Both title and link are required; a link action missing either yields null
                    // instead of falling back to a text button.
                    if (chatButtonMessage.title != null && chatButtonMessage.link != null) {
                        quickReplyButton = QuickReplyLinkButton(
                            chatButtonMessage.title,
                            chatButtonMessage.link,
                            chatButtonMessage.eventParams
                        )
                    }
                }

                "escalation" -> {
                    chatButtonMessage.title?.let {
                        quickReplyButton = EscalationButton(it)
                    }
                }
            }
            return quickReplyButton
        }
    }
}
