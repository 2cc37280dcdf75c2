package co.lorbemex.android.app.chat.data

import co.lorbemex.android.commons.domain.chat.message.base.ChatMessage

/**
 * The messages the chat list shows, in display order.
 */
interface ChatMessageDataSource {
    val count: Int

    var isChatClosed: Boolean

    /**
     * Told about every change of the messages.
     */
    var changeListener: ChatMessageChangeListener?

    fun getMessage(index: Int): ChatMessage?

    fun isHumanAgentAvailable(): Boolean

    fun clear()
}
