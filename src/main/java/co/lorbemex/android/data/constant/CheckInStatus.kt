/*
 * Wire values of a chat's check-in status, each kept in value as the server spells it.
 */
package co.lorbemex.android.data.constant

/**
 * `check_in_status` of a chat.
 */
enum class CheckInStatus(val value: String) {
    Requested("requested"),
    Confirmed("confirmed"),
    TimedOut("timed_out"),
    Exited("exited"),
    Skipped("skipped")
}
