package co.lorbemex.android.app.csat.rating

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.request.RatingRequest
import co.lorbemex.android.data.LocalRepository

/**
 * Sends the end user's rating of the last communication (PUT {commType}/{commId}/rating). The
 * rating and feedback are stored first, so a failed send can be retried; the pending keys mark a
 * send in flight.
 */
internal class CsatRatingPresenter(
    val view: CsatRatingContract.View,
    val repositoryProvider: LocalRepository,
    private val apiManager: ApiManager
) {
    val pendingRatingKey = "co.lorbemex.android.rate.pending_rating"

    val pendingCommunicationKey = "co.lorbemex.android.rate.pending_communication"

    fun submit(rating: Int, feedback: String?) {
        val rateRepository = repositoryProvider.rateRepository
        val communication = rateRepository.getRatedCommunication()
        if (communication == null) {
            view.showSuccess()
            return
        }
        rateRepository.setRating(rating)
        rateRepository.setFeedback(feedback)
        rateRepository.preferences.edit()
            .putInt(pendingRatingKey, rating)
            .putInt(pendingCommunicationKey, communication.id)
            .apply()
        view.setLoading(true)
        apiManager.submitRating(
            communication.communicationType, communication.id, RatingRequest(rating, feedback),
            CsatRatingPresenterOnSubmitCallback(communication, this)
        )
    }
}
