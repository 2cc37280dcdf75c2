package co.lorbemex.android.app.csat.rating

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.response.RatingResponse
import co.lorbemex.android.data.model.Communication
import co.lorbemex.android.libs.logger.Logger

internal class CsatRatingPresenterOnSubmitCallback(
    val communication: Communication,
    val presenter: CsatRatingPresenter
) : ApiCallback<RatingResponse> {

    /**
     * Only the two pending keys are removed on failure. Any response, whatever its status, clears
     * the whole rate repository instead.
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
     * A non-200 status is only logged as a warning. The rating is still treated as sent: the
     * repository is cleared and success is shown.
     */
    override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<RatingResponse>) {
        val statusCode = response.statusCode
        if (statusCode == 200) {
            Logger.info("Rate send success [%s %d]", communication.communicationType, communication.id)
        } else {
            Logger.warn(
                "Rate send error with code %d [%s %d]",
                statusCode, communication.communicationType, communication.id
            )
        }

        if (presenter.view.isActive()) { presenter.view.setLoading(false) }

        presenter.repositoryProvider.rateRepository.clear()

        if (presenter.view.isActive()) { presenter.view.showSuccess() }
    }
}
