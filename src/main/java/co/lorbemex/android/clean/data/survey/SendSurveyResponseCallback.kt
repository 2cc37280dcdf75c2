/*
 * Turns the API client's answer to sending survey answers into a LoadDataCallback result. Any 2xx
 * status is a success; anything else, or a failed call, is logged and reported as no data.
 */
package co.lorbemex.android.clean.data.survey

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.libs.logger.Logger

/**
 * Reports whether the server accepted the survey answers (any 2xx).
 */
class SendSurveyResponseCallback(private val callback: LoadDataCallback<String>) : ApiCallback<String> {

    override fun onResponse(request: HttpRequest, response: ApiResponse<String>) {
        if (response.statusCode in 200..299) {
            // A success without a body, such as a 204, is reported as an empty string, so
            // onDataLoaded never receives null.
            callback.onDataLoaded(response.body ?: "")
        } else {
            Logger.logFormatted("Not expected response code: %d, message: %s", response.statusCode, response.message)
            callback.onDataNotAvailable()
        }
    }

    override fun onFailure(request: HttpRequest, throwable: Throwable) {
        Logger.logThrowable(throwable, "Failed to send the survey answers")
        callback.onDataNotAvailable()
    }
}
