package co.lorbemex.android.app.channel

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.company.usecase.GetCompany

/**
 * Takes the company and its PSTN fallback settings into the presenter.
 */
internal class CachedCompanyCallback(private val presenter: ChannelPresenter) :
    UseCase.UseCaseCallback<GetCompany.ResponseValue> {

    override fun onSuccess(response: GetCompany.ResponseValue) {
        val company = response.company
        presenter.company = company
        presenter.sensitivityEnabled = company.isPstnFallbackEnabled
    }

    override fun onError() {
    }
}
