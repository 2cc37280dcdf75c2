/*
 * Handles the cached selected-menu lookup the presenter makes when an agent is already connected.
 * Success marks the menu as loaded and sets the single-channel flag; both outcomes set camera and
 * recording only while the view is active.
 */
package co.lorbemex.android.app.call.incall

import co.lorbemex.android.clean.domain.EmptyUseCaseCallback
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.libs.logger.Logger

internal class CachedSelectedMenuCallback(private val presenter: InCallPresenter)
    : EmptyUseCaseCallback<GetSelectedMenu.ResponseValue>() {
    override fun onSuccess(response: GetSelectedMenu.ResponseValue) {
        presenter.selectedMenuLoaded = true
        val menuConfStruct = response.menu
        // True only with exactly one enabled channel and the single-channel display setting off; a
        // null menu gives false.
        presenter.singleChannelMenu = (menuConfStruct != null
                && menuConfStruct.channels.computeEnabledChannels(null).size == 1
                && !Configuration.getInstance().showSingleChannelEnabled)
        if (presenter.view.isActive) {
            presenter.view.setCameraEnabled(false)
            presenter.view.setRecording(true)
        }
    }

    override fun onError() {
        Logger.w("Couldn't get cached selected menu data")
        if (presenter.view.isActive) {
            presenter.view.setCameraEnabled(true)
            presenter.view.setRecording(false)
        }
    }
}
