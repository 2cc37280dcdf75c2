/*
 * Check-in is either required, with an optional reason, or timed out.
 */
package co.lorbemex.android.service.chat.checkin

sealed class CheckInSignal {
    data class Required(val reason: String? = null) : CheckInSignal()
    object TimedOut : CheckInSignal()
}
