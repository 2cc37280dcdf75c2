/*
 * Handles the root menus fetched during a forced refresh in ChannelPresenter. It first marks root
 * menus as loaded and clears forceUpdate. It then either finishes a pending loading state through
 * loadingStateInteractor or follows the first menu's redirect. For a leaf menu it selects the
 * menu, swaps VoIP for PSTN on a poor network, and routes to the preferred channel or draws the
 * channels and saves the selection. Full fetches, non-leaf first menus and empty results only
 * redraw the already selected menu.
 */
package co.lorbemex.android.app.channel

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.SaveSelectedMenu
import co.lorbemex.android.common.util.PreferredChannelUtil

internal class RootMenusCallback(val presenter: ChannelPresenter) :
    UseCase.UseCaseCallback<GetMenus.ResponseValue> {

  override fun onSuccess(response: GetMenus.ResponseValue) {
    // These flags make later updateChannels calls route single channels and stop loadInitialData
    // from fetching again.
    presenter.rootMenusLoaded = true
    presenter.forceUpdate = false

    val menus = response.menus
    if (menus.isNotEmpty()) {
      val rootMenu = menus[0]
      // A loading state shown earlier takes priority over any routing.
      if (presenter.channelTypePending) {
        presenter.loadingStateInteractor.onMenusLoaded(response)
        presenter.channelTypePending = false
      } else if (!response.isFullMenuFetch) { // the key's menus: its first is the menu to route
        val redirect = rootMenu.redirect
        if (redirect != null) {
          presenter.channelRouter.handleRedirection(rootMenu!!, redirect)
        } else if (rootMenu.isLeafMenu()) {
          val channels = rootMenu.channels.computeEnabledChannels(
              presenter.company)

          if (channels.isNotEmpty()) {
            presenter.selectedMenu = rootMenu
            if (presenter.view.isActive()) {
              // Substitute PstnCall for InstantCall when PSTN fallback is enabled
              // and the network is poor
              if (!presenter.view.isVoipAvailable(
                      presenter.fallbackNumberSensitivity) && presenter.sensitivityEnabled) {
                ChannelPresenter.substituteVoipCall(channels)
              }
            }

            val preferredChannel =
                PreferredChannelUtil.getPreferredChannel(channels, presenter.ujetContext.preferredChannel)
            if (preferredChannel != null) {
              presenter.routeToChannel(preferredChannel)
            } else {
              presenter.updateChannels(channels, false)
              // The menu is stored as the selected one only when no preferred channel applies.
              presenter.useCaseHandler.executeImmediate(presenter.saveSelectedMenu,
                  SaveSelectedMenu.RequestValues(rootMenu.id,
                      presenter.ujetContext.menuKey),
                  SaveSelectedMenuCallback(presenter))
            }
          } else {
            // A leaf with no enabled channels gets the disabled-menu alert instead of an empty
            // list.
            if (presenter.view.isActive()) {
              presenter.view.showMenuDisabledAlert()
            }
          }
        } else {
          if (presenter.view.isActive()) {
            presenter.refreshChannels()
          }
        }
      } else {
        if (presenter.view.isActive()) {
          presenter.refreshChannels()
        }
      }
    } else {
      if (presenter.view.isActive()) {
        presenter.refreshChannels()
      }
    }
  }

  /**
   * Unlike a failed company fetch, a failure here leaves the screen open.
   */
  override fun onError() {
    if (presenter.view.isActive()) {
      presenter.view.showInsufficientConnectivityAlert()
    }
  }
}
