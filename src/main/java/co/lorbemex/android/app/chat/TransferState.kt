package co.lorbemex.android.app.chat

/**
 * State of an agent transfer in a chat. The order matters: the chat screen shows its toolbar for
 * the third value and hides it for the fourth.
 */
enum class TransferState {
    NONE,
    TRANSFER_STARTED,
    TRANSFER_FINISHED,
    COLD_TRANSFER_INITIATED
}
