package co.lorbemex.android.service.chat.checkin

import java.util.Date

/** Which check-in screen the live chat should show. */
sealed class CheckInScreen {
    /**
     * Also returned when the chat status counts as ended, whatever the check-in status is.
     */
    object None : CheckInScreen()
    object Confirm : CheckInScreen()
    object Timeout : CheckInScreen()

    /** After-hours screen shown when the after-hours result is treated as a deflection. */
    object AfterHoursDeflection : CheckInScreen()

    /** After-hours screen with the closing message and the next availability. */
    data class AfterHoursClosed(val message: String?, val nextAvailability: Date?) : CheckInScreen()
}
