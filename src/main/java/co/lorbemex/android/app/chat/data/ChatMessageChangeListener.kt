package co.lorbemex.android.app.chat.data

interface ChatMessageChangeListener {
    /**
     * [count] older messages (history) were put before the current ones.
     */
    fun prependItems(count: Int)

    /**
     * Any other change of the messages.
     */
    fun refresh()
}
