package co.lorbemex.android.app.call.incall

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.libs.logger.Logger

/**
 * Remembers whether the company offers the enhanced (in-app) email form, which an email
 * deflection then uses.
 */
internal class EmailEnhancementFeatureAvailabilityCallback(private val presenter: InCallPresenter) :
    UseCase.UseCaseCallback<GetCompany.ResponseValue> {

    override fun onSuccess(response: GetCompany.ResponseValue) {
        presenter.emailOnly = response.company.isEmailEnhancementEnabled
    }

    override fun onError() {
        Logger.w("Couldn't get the company")
    }
}
