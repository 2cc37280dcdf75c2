package co.lorbemex.android.app.channel

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.data.model.WaitTimes
import co.lorbemex.android.libs.logger.Logger

/**
 * Shows the expected wait of the instant call and the chat of the selected menu.
 */
internal class WaitTimesCallback(private val presenter: ChannelPresenter) : ApiCallback<WaitTimes> {

    override fun onResponse(request: HttpRequest, response: ApiResponse<WaitTimes>) {
        val waitTimes = response.body
        if (response.statusCode != 200 || waitTimes == null || !presenter.view.isActive) {
            return
        }
        presenter.view.showInstantCallWaitTime(waitTimes.getCallWaitTime())
        presenter.view.showChatWaitTime(waitTimes.chat?.seconds ?: waitTimes.seconds)
    }

    override fun onFailure(request: HttpRequest, throwable: Throwable) {
        Logger.w(throwable, "Failed to get the wait times")
    }
}
