/*
 * Backs the retry screen: start clears the loading indicator, onResendClicked sends the stored
 * rating and feedback again for the stored communication, and onSkipClicked discards them. The
 * rate repository is cleared only after a resend answered below 400 or on skip. Any other outcome
 * leaves the stored values in place, so the user can press Resend again.
 */
package co.lorbemex.android.app.csat.retry

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.request.RatingRequest
import co.lorbemex.android.api.response.RatingResponse
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.libs.logger.Logger

/**
 * Sends the rating that failed to be sent again (PUT {commType}/{commId}/rating), or drops it.
 */
internal class CsatRetryPresenter(
    private val repositoryProvider: LocalRepository,
    private val communicator: ApiManager,
    private val view: CsatRetryContract.View
) {

    fun start() {
        view.setLoading(false)
    }

    fun onResendClicked() {
        val rateRepository = repositoryProvider.rateRepository
        val communication = rateRepository.getRatedCommunication()
        // With no communication to rate there is nothing to resend, so the screen closes without a
        // request.
        if (communication == null) {
            view.close()
            return
        }
        // Absent values fall back to 0 and null, and are sent as they are.
        val rating = rateRepository.preferences.getInt(KEY_RATING, 0)
        val feedback = rateRepository.preferences.getString(KEY_FEEDBACK, null)
        view.setLoading(true)
        communicator.submitRating(
            communication.communicationType, communication.id, RatingRequest(rating, feedback),
            object : ApiCallback<RatingResponse> {
                override fun onResponse(request: HttpRequest, response: ApiResponse<RatingResponse>) {
                    view.setLoading(false)
                    // Any status below 400 counts as sent, e.g. 204 clears the stored state. A 500
                    // only logs, turns loading off and keeps the screen open for another try.
                    if (response.statusCode < 400) {
                        rateRepository.clear()
                        view.showSuccess()
                    } else {
                        Logger.w("Rate resend error with code %d", response.statusCode)
                    }
                }

                // A transport failure behaves like an error status: nothing is cleared and the
                // screen stays.
                override fun onFailure(request: HttpRequest, throwable: Throwable) {
                    Logger.w(throwable, "Rate resend error")
                    view.setLoading(false)
                }
            })
    }

    /**
     * Dropping the stored rating state means this rating is never sent.
     */
    fun onSkipClicked() {
        repositoryProvider.rateRepository.clear()
        view.close()
    }

    companion object {
        private const val KEY_RATING = "co.lorbemex.android.rate.rating"
        private const val KEY_FEEDBACK = "co.lorbemex.android.rate.feedback"
    }
}
