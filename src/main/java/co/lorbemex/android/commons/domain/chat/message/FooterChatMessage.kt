package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage

/**
 * Marks the footer rows of the chat list; the row shows a view the screen adds, not message data.
 */
class FooterChatMessage : ChatMessage()
