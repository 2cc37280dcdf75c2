package co.lorbemex.android.app.channel

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.clean.entity.company.Company

/**
 * Keeps the loaded company in the presenter and hands it to [callback].
 */
internal class CompanyCallback(
    private val presenter: ChannelPresenter,
    private val callback: TaskCallback<Company>
) : UseCase.UseCaseCallback<GetCompany.ResponseValue> {

    override fun onSuccess(response: GetCompany.ResponseValue) {
        presenter.company = response.company
        callback.onTaskSuccess(response.company)
    }

    override fun onError() {
        callback.onTaskFailure()
    }
}
