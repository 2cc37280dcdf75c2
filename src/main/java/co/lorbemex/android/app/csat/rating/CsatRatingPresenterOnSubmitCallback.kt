package co.lorbemex.android.app.csat.rating

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.response.RatingResponse
import co.lorbemex.android.data.model.Communication
import co.lorbemex.android.libs.logger.Logger
import java.io.IOException

internal class CsatRatingPresenterOnSubmitCallback(
    val communication: Communication,
    val presenter: CsatRatingPresenter
) : ApiCallback<RatingResponse> {

    /**
     * Only the two pending keys are removed on failure. An accepted rating clears the whole rate
     * repository instead.
     */
    override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
        Logger.error(throwable, "Rate send error [%s %d]", communication.communicationType, communication.id)

        // The request may finish after the view is gone, so each view call checks isActive.
        // Repository cleanup runs either way.
        if (presenter.view.isActive()) { presenter.view.setLoading(false) }

        presenter.repositoryProvider.run {
            rateRepository.delete(presenter.pendingRatingKey)
            rateRepository.delete(presenter.pendingCommunicationKey)
        }

        if (presenter.view.isActive()) { presenter.view.showError() }
    }

    /**
     * A status from 400 up is a refused rating, handled as a failure (the retry is offered).
     * Otherwise the repository is cleared and success is shown.
     */
    override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<RatingResponse>) {
        val statusCode = response.statusCode
        if (statusCode >= 400) {
            onFailure(httpRequest, IOException("Rate refused with code $statusCode"))
            return
        }
        Logger.info("Rate send success [%s %d]", communication.communicationType, communication.id)

        if (presenter.view.isActive()) { presenter.view.setLoading(false) }

        presenter.repositoryProvider.rateRepository.clear()

        if (presenter.view.isActive()) { presenter.view.showSuccess() }
    }
}
