/*
 * Turns the response to a check-in action into a CheckInActionResult and hands it to the callback;
 * request failures become Failed.
 */
package co.lorbemex.android.service.chat.checkin

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.data.constant.CheckInStatus
import co.lorbemex.android.data.model.CheckInResponse

internal class CheckInActionCallback(private val callback: (CheckInActionResult) -> Unit, private val isRejoin: Boolean) : ApiCallback<CheckInResponse> {
    override fun onFailure(call: HttpRequest, throwable: Throwable) {
        callback(CheckInActionResult.Failed)
    }

    override fun onResponse(call: HttpRequest, response: ApiResponse<CheckInResponse>) {
        val statusCode = response.statusCode
        val message = response.message
        val checkInResponse = response.body
        val statusValue = checkInResponse?.checkInStatus
        // Branch order matters: a 409 means after hours only for a rejoin, and that case is
        // checked first. A rejoin with 409 gives AfterHours carrying the response message, an exit
        // with 409 gives Failed, and a 200 gives Applied.
        val result = when {
            isRejoin && statusCode == 409 -> CheckInActionResult.AfterHours(message)
            statusCode < 400 -> {
                // The body's checkInStatus is matched against each CheckInStatus value; with no
                // match, Applied carries null.
                val status = CheckInStatus.values().firstOrNull {
                    it.value == statusValue
                }

                CheckInActionResult.Applied(status)
            }
            else -> CheckInActionResult.Failed
        }
        callback(result)
    }
}
