/*
 * Outcome of a check-in action: Failed, Applied with an optional status, or AfterHours with a
 * server message and an optional next availability.
 */
package co.lorbemex.android.service.chat.checkin

import co.lorbemex.android.data.constant.CheckInStatus
import java.util.Date

sealed class CheckInActionResult {
    object Failed : CheckInActionResult()

    data class Applied(val status: CheckInStatus?) : CheckInActionResult()

    data class AfterHours(val message: String?, val nextAvailability: Date? = null) : CheckInActionResult()
}
