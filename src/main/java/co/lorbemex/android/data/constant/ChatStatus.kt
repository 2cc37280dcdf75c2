/*
 * Wire values of a chat's status, each kept in value as the server spells it.
 */
package co.lorbemex.android.data.constant

/**
 * `status` of a chat.
 */
enum class ChatStatus(val value: String) {
    Queued("queued"),
    VaAssigned("va_assigned"),
    Assigned("assigned"),
    Finished("finished"),
    Canceled("canceled"),
    Failed("failed")
}
