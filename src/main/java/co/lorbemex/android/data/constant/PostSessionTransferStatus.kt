package co.lorbemex.android.data.constant

/**
 * `post_session_transfer_status` of a chat.
 */
enum class PostSessionTransferStatus(val apiValue: String) {
    Ready("ready"),
    InProgress("in_progress")
}
