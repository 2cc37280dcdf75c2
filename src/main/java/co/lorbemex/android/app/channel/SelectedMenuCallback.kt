/*
 * Receives the stored selected menu that loadInitialData requests when none is in memory. It
 * caches the menu on ChannelPresenter, refreshes the single-channel flag, and draws the enabled
 * channels as non-prefetch data through updateChannels. A failure only shows the connectivity
 * alert while the view is active.
 */
package co.lorbemex.android.app.channel

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu

internal class SelectedMenuCallback(val presenter: ChannelPresenter) :
    UseCase.UseCaseCallback<GetSelectedMenu.ResponseValue> {

  override fun onSuccess(response: GetSelectedMenu.ResponseValue) {
    val selectedMenu = response.menu
    presenter.selectedMenu = selectedMenu
    presenter.updateSingleChannelFlag(selectedMenu)

    // Check audible recording option
    val recordingOption = selectedMenu.recordingOption
    if (!recordingOption.isNullOrEmpty() && "record_ask_user" == recordingOption) {
    }

    presenter.updateChannels(selectedMenu.channels.computeEnabledChannels(
        presenter.company), false)
  }

  override fun onError() {
    if (presenter.view.isActive()) {
      presenter.view.showInsufficientConnectivityAlert()
    }
  }
}
