package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage

/**
 * Marks the header rows of the chat list; the row shows a view the screen adds, not message data.
 */
class HeaderChatMessage : ChatMessage()
