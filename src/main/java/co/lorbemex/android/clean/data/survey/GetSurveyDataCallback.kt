/*
 * Turns the API client's answer to a survey request into a LoadDataCallback result. Only a status
 * of exactly 200 with a body reaches onDataLoaded. Other statuses, a missing body and a failed
 * call are each logged and end in onDataNotAvailable.
 */
package co.lorbemex.android.clean.data.survey

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.entity.survey.Survey
import co.lorbemex.android.libs.logger.Logger

/**
 * Hands the survey the server answered to [callback]; anything but a 200 with a body is reported
 * as no data.
 */
class GetSurveyDataCallback(private val callback: LoadDataCallback<Survey>) : ApiCallback<Survey> {

    override fun onResponse(request: HttpRequest, response: ApiResponse<Survey>) {
        val survey = response.body
        // The status must be exactly 200, so a 201 or a 204 counts as no data here.
        if (response.statusCode == 200 && survey != null) {
            callback.onDataLoaded(survey)
        } else {
            Logger.logFormatted("Not expected response code: %d, message: %s", response.statusCode, response.message)
            callback.onDataNotAvailable()
        }
    }

    override fun onFailure(request: HttpRequest, throwable: Throwable) {
        Logger.logThrowable(throwable, "Failed to get the survey from the server")
        callback.onDataNotAvailable()
    }
}
