package co.lorbemex.android.app.channel

import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.clean.entity.company.Company

/**
 * For a menu deflected after hours: while the company is after hours, shows the after-hours
 * header and message of the audible messages; otherwise the menu path as usual.
 */
internal class WaitTimesAndMenuPathCallback(private val presenter: ChannelPresenter) : TaskCallback<Company> {

    override fun onTaskSuccess(result: Company) {
        if (result.afterHoursSetting?.isEnabled != true) {
            presenter.loadMenuPath()
            return
        }
        presenter.useCaseHandler.execute(presenter.getAudibleMessages, GetAudibleMessages.RequestValues(false)) { response ->
            if (presenter.view.isActive) {
                val messages = response.audibleMessages
                presenter.view.showAfterHoursMessage(messages.afterHoursHeader?.text, messages.afterHoursMessage?.text)
            }
        }
    }

    override fun onTaskFailure() {
        presenter.loadMenuPath()
    }
}
