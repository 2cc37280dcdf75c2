package co.lorbemex.android.app.chat

/**
 * Supplies the chat adapter's click listener and enabled state. Either may be null.
 */
internal interface ChatAdapterInteractor {
    val itemClickListener: ChatAdapter.ChatItemClickListener?

    /**
     * Whether item click is enabled.
     */
    val isEnabled: Boolean?
}
