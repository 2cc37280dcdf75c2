/*
 * Applies the company fetched by a forced refresh to ChannelPresenter. It takes PSTN fallback
 * enablement from the company and recomputes the threshold from the company value, then the
 * configuration, or uses 0.85 when fallback is off. It caches the company last and does not redraw
 * the channels already shown.
 */
package co.lorbemex.android.app.channel

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.libs.logger.Logger

internal class CompanyForceUpdatedCallback(val presenter: ChannelPresenter) :
    UseCase.UseCaseCallback<GetCompany.ResponseValue> {

  override fun onSuccess(response: GetCompany.ResponseValue) {
    val company = response.company

    presenter.sensitivityEnabled = company.isPstnFallbackEnabled
    presenter.fallbackNumberSensitivity = if (presenter.sensitivityEnabled) {
      val configValue = presenter.configuration.pstnFallbackSensitivity
      company.fallbackNumberThreshold ?: configValue
    } else 0.85

    Logger.d("Fallback number sensitivity after updating cache is [%.2f]",
        presenter.fallbackNumberSensitivity)

    presenter.company = company
  }

  /**
   * A failed forced fetch closes the screen after the connectivity alert, but only while the view
   * is active.
   */
  override fun onError() {
    if (presenter.view.isActive()) {
      presenter.view.showInsufficientConnectivityAlert()
      presenter.view.finish()
    }
  }
}
