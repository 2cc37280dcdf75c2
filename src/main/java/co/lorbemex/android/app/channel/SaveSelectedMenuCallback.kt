package co.lorbemex.android.app.channel

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.menu.usecase.SaveSelectedMenu
import co.lorbemex.android.libs.logger.Logger

/**
 * Logs a failure to save the root menu as the selected menu.
 */
internal class SaveSelectedMenuCallback(private val presenter: ChannelPresenter) :
    UseCase.UseCaseCallback<SaveSelectedMenu.ResponseValue> {

    override fun onSuccess(response: SaveSelectedMenu.ResponseValue) {
    }

    override fun onError() {
        Logger.w("Failed to save the selected menu %s", presenter.selectedMenu?.id)
    }
}
