/*
 * Presents the contact channels of the selected menu and decides whether to list them, show a
 * loading state for a single channel, or route straight into one. loadInitialData reads cached
 * company and menu data first. When forceUpdate is set it also starts fetching fresh root menus
 * and company, and their callbacks write back into this presenter's public fields and call
 * updateChannels, refreshChannels or routeToChannel. updateChannels is the hub: it may swap an
 * instant VoIP call for a PSTN call on a poor network, sets channelType, and then routes, shows a
 * loading state, or shows the list with wait times and the menu path. The selected menu, company,
 * sensitivity values and the rootMenusLoaded and channelTypePending flags are shared with the
 * callback classes, so the order in which those callbacks run shapes each decision.
 */
package co.lorbemex.android.app.channel

import android.os.Bundle
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.app.loadingstate.ChannelType
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.executeImmediate
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.menu.usecase.GetMenuPath
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.clean.domain.menu.usecase.SaveSelectedMenu
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.entity.menu.channel.Channel
import co.lorbemex.android.clean.entity.menu.channel.ChatChannel
import co.lorbemex.android.clean.entity.menu.channel.EmailChannel
import co.lorbemex.android.clean.entity.menu.channel.ExternalDeflectionLinks
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel
import co.lorbemex.android.clean.entity.menu.channel.PstnCallChannel
import co.lorbemex.android.clean.entity.menu.channel.ScheduledCallChannel
import co.lorbemex.android.clean.entity.menu.channel.VoicemailChannel
import co.lorbemex.android.common.util.PreferredChannelUtil
import co.lorbemex.android.commons.domain.ExternalDeflectionLink
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.libs.logger.Logger
import java.util.Locale

internal class ChannelPresenter(
    val configuration: Configuration,
    val ujetContext: UjetContext,
    val localRepository: LocalRepository,
    val apiManager: ApiManager,
    val view: ChannelContract.View,
    val useCaseHandler: UseCaseHandler,
    val getCompany: GetCompany,
    val getMenus: GetMenus,
    val getMenuPath: GetMenuPath,
    val getSelectedMenu: GetSelectedMenu,
    val getAudibleMessages: GetAudibleMessages,
    val saveSelectedMenu: SaveSelectedMenu,
    val loadingStateInteractor: LoadingStateInteractor,
    var forceUpdate: Boolean,
    val channelRouter: ChannelRouter
) : ChannelContract.Presenter, ChannelRouter.Delegate {

  /**
   * Written by CompanyForceUpdatedCallback; until then channel filtering and routing may receive
   * null here.
   */
  var company: Company? = null
  var sensitivityEnabled: Boolean = false
  var singleChannel: Boolean = false
  /**
   * Threshold passed to view.isVoipAvailable; 0.85 is used whenever sensitivityEnabled is false,
   * otherwise the company threshold or the configured PSTN fallback sensitivity.
   */
  var fallbackNumberSensitivity: Double = 0.85
  var selectedMenu: Menu? = null
  /**
   * Set by RootMenusCallback; until then a single channel under a menu key only gets a loading
   * state instead of being routed.
   */
  var rootMenusLoaded: Boolean = false
  /**
   * True after a loading state was shown before root menus arrived; RootMenusCallback then passes
   * the menus to loadingStateInteractor and clears it.
   */
  var channelTypePending: Boolean = false
  /**
   * Type of the only channel when a menu has one, otherwise ChannelNone; sent along with the menu
   * description.
   */
  var channelType = ChannelType.ChannelNone

  /**
   * Reloads all data when the router reports a dismissal.
   */
  override fun onDismiss() {
    loadInitialData()
  }

  fun loadInitialData() {
    Logger.info("presenter start")
    // Cached company first; the sensitivity below uses whatever company and sensitivityEnabled
    // hold once this call returns.
    useCaseHandler.executeImmediate(
        getCompany,
        GetCompany.RequestValues(true, 0),
        CachedCompanyCallback(this))

    // Worked case: with sensitivity disabled the value is 0.85 whatever the company says; with it
    // enabled and a company threshold of 0.7, it becomes 0.7.
    fallbackNumberSensitivity = if (sensitivityEnabled) {
      company?.fallbackNumberThreshold ?: configuration.pstnFallbackSensitivity
    } else 0.85

    Logger.d("Fallback number sensitivity is [%.2f]", fallbackNumberSensitivity)

    // A menu already in memory is drawn at once as prefetch data; otherwise the stored selected
    // menu is loaded and SelectedMenuCallback draws it.
    val menu = selectedMenu
    if (menu != null) {
      updateChannels(menu.channels.computeEnabledChannels(company), true)
    } else {
      useCaseHandler.executeImmediate(
          getSelectedMenu,
          GetSelectedMenu.RequestValues(ujetContext.menuKey),
          SelectedMenuCallback(this))
    }

    // A forced refresh fetches root menus and the company through execute rather than
    // executeImmediate; RootMenusCallback clears forceUpdate, so the next load takes the cached
    // branch.
    if (forceUpdate) {
      useCaseHandler.execute(getMenus,
          GetMenus.RequestValues(true, ujetContext.menuKey, false),
          RootMenusCallback(this))

      useCaseHandler.execute(getCompany,
          GetCompany.RequestValues(true),
          CompanyForceUpdatedCallback(this))
    } else {
      // Without a selected menu there is nothing to route, so the method ends here.
      val channels = selectedMenu?.channels?.computeEnabledChannels(company) ?: return
      if (view.isActive && !view.isVoipAvailable(fallbackNumberSensitivity) && sensitivityEnabled) {
        substituteVoipCall(channels)
      }
      // When a preferred channel is among the enabled ones, the user is taken straight to it.
      PreferredChannelUtil.getPreferredChannel(channels, ujetContext.preferredChannel)?.let {
        routeToChannel(it)
      }
    }
  }

  override fun onResult(requestKey: String, result: Bundle) {
    view.onFragmentResult(requestKey, result)
  }

  /**
   * Clears both wait times to -1 while loading, requests fresh ones for the selected menu, then
   * loads the menu path or, for deflected after-hours menus, hands the company to
   * WaitTimesAndMenuPathCallback.
   */
  private fun refreshWaitTimes() {
    ujetContext.waitTimesRequested = true
    if (view.isActive) {
      view.showInstantCallWaitTime(-1)
      view.showChatWaitTime(-1)
    }

    val menuId = selectedMenu?.id
    val language = localRepository.getUserPreferredLanguage()
    Logger.info("displayWaitingTime menu id [%d] for language [%s]", menuId, language)
    // Int.MIN_VALUE is sent when no menu is selected, and the device language when the user has no
    // preferred one.
    apiManager.getWaitTimes(menuId ?: Int.MIN_VALUE, language ?: Locale.getDefault().language, WaitTimesCallback(this))

    val hasDeflectedChannel = selectedMenu?.channels?.hasDeflectedChannel() ?: false
    val afterHoursEnabled = selectedMenu?.afterHoursMenuSetting?.message?.isEnabled ?: false

    if (hasDeflectedChannel && afterHoursEnabled) {
      val companyCallback = WaitTimesAndMenuPathCallback(this)
      val cachedCompany: Company? = company
      // A cached company is handed to the callback directly, skipping another fetch.
      if (cachedCompany != null) {
        companyCallback.onTaskSuccess(cachedCompany)
      } else {
        useCaseHandler.executeImmediate(getCompany,
            GetCompany.RequestValues(true),
            CompanyCallback(this, companyCallback))
      }
    } else {
      loadMenuPath()
    }
  }

  /**
   * On failure the description falls back to the selected menu's own name; both paths carry the
   * current channelType.
   */
  fun loadMenuPath() {
    useCaseHandler.executeImmediate(
        getMenuPath,
        GetMenuPath.RequestValues(selectedMenu?.id ?: Int.MIN_VALUE,
            ujetContext.menuKey),
        onSuccess = { showMenuPath(it) },
        onError = { showMenuName() })
  }

  /**
   * isPreFetchData is true only for the cached menu drawn in loadInitialData.
   */
  fun updateChannels(channels: ArrayList<Channel>, isPreFetchData: Boolean) {
    // Substitute PSTN for VoIP when the network is poor
    if (view.isActive && !view.isVoipAvailable(fallbackNumberSensitivity) && sensitivityEnabled) {
      substituteVoipCall(channels)
    }

    view.showChannels(channels, forceUpdate, rootMenusLoaded, isPreFetchData)
    // channelType ends as the type of the last enabled channel in list order. Example: [Chat
    // enabled, Email disabled] gives ChannelChat here, then the size check below resets it to
    // ChannelNone because two channels are present, enabled or not.
    channels.forEach {
      if (it.isEnabled) {
        channelType = when {
          it is EmailChannel -> ChannelType.ChannelEmail
          it is ChatChannel -> ChannelType.ChannelChat
          it is InstantCallChannel -> ChannelType.ChannelCall
          it is PstnCallChannel -> ChannelType.ChannelPstnCall
          it is ScheduledCallChannel -> ChannelType.ChannelScheduleCall
          it is VoicemailChannel -> ChannelType.ChannelVoiceMail
          it is ExternalDeflectionLinks -> ChannelType.ChannelExternalDeflectionLinks
          else -> ChannelType.ChannelNone
        }
      }
    }

    if (channels.size > 1) {
      channelType = ChannelType.ChannelNone
    }

    // Skip routing in case none or plural channels are enabled
    if (channels.size == 1) {
      val channel = channels[0]
      // With a menu key and root menus not yet loaded, a single channel only gets a loading state
      // and channelTypePending, so RootMenusCallback can finish the hand-off;
      // showSingleChannelEnabled keeps the list visible instead.
      if (ujetContext.menuKey != null && !rootMenusLoaded) {
        if (configuration.showSingleChannelEnabled) {
          refreshWaitTimes()
          return
        }

        when (channel) {
          is InstantCallChannel -> {
            showChannelType(ChannelType.ChannelCall)
            return
          }
          is ChatChannel -> {
            showChannelType(ChannelType.ChannelChat)
            return
          }
          is EmailChannel -> {
            showChannelType(ChannelType.ChannelEmail)
            return
          }
          is PstnCallChannel -> {
            showChannelType(ChannelType.ChannelPstnCall)
            return
          }
          is VoicemailChannel -> {
            showChannelType(ChannelType.ChannelVoiceMail)
            return
          }
          is ScheduledCallChannel -> {
            showChannelType(ChannelType.ChannelScheduleCall)
            return
          }
          is ExternalDeflectionLinks -> {
            // A links channel with exactly one link is treated like any single channel; with no
            // links or several, the list is shown.
            val linksSize = channel.linksList?.size
            if (linksSize != null && linksSize == 1) {
              showChannelType(ChannelType.ChannelExternalDeflectionLinks)
              return
            }
            refreshWaitTimes()
            return
          }
          else ->  {
            routeToChannel(channel)
            return
          }
        }
      } else {
        // Once root menus are known, a single channel is routed directly, except that an instant
        // call first shows a loading state when canStartInstantCall holds.
        if (configuration.showSingleChannelEnabled) {
          refreshWaitTimes()
          return
        }

        when (channel) {
          is InstantCallChannel -> {
            if (canStartInstantCall()) {
              view.showLoadingState(ChannelType.ChannelCall)
              return
            }
            routeToChannel(channel)
            return
          }
          is ExternalDeflectionLinks -> {
            val linksSize = channel.linksList?.size
            if (linksSize == null || linksSize != 1) {
              refreshWaitTimes()
              return
            }
            routeToChannel(channel)
            return
          }
          else -> {
            routeToChannel(channel)
            return
          }
        }
      }
    } else {
      // Zero or several channels: show the list with wait times.
      refreshWaitTimes()
      return
    }
  }

  fun onChannelClicked(channel: Channel) {
    routeToChannel(channel)
  }

  fun onExternalDeflectionLinkClicked(link: ExternalDeflectionLink) {
    // Links without a URL are ignored.
    val url = link.url ?: return
    channelRouter.openExternalLink(url, link.deflectionType)
  }

  /**
   * Whether the network is too poor for an instant call.
   */
  fun isInstantCallUnavailable(): Boolean = !view.isVoipAvailable(fallbackNumberSensitivity)

  /**
   * Refreshes singleChannel from the current menu before routing; nothing is routed when no menu
   * is selected, and company may still be null.
   */
  fun routeToChannel(channel: Channel) {
    updateSingleChannelFlag(selectedMenu)
    // Check audible recording option
    val recordingOption = selectedMenu?.recordingOption
    if (!recordingOption.isNullOrEmpty() && "record_ask_user" == recordingOption) {
    }
    selectedMenu?.let {
      channelRouter.selectChannel(it, channel, company)
    }
  }

  /**
   * Shows the selected menu's channels again once the root menus are loaded, so the rows are
   * no longer shown as loading.
   */
  fun refreshChannels() {
    val menu = selectedMenu ?: return
    if (view.isActive) {
      updateChannels(menu.channels.computeEnabledChannels(company), false)
    }
  }

  /**
   * Example: a menu with one enabled channel and showSingleChannelEnabled off gives true; two
   * enabled channels, no menu, or the option on give false.
   */
  fun updateSingleChannelFlag(menu: Menu?) {
    singleChannel = menu != null &&
        menu.channels.computeEnabledChannels(company).size == 1 &&
        !configuration.showSingleChannelEnabled
  }

  /**
   * channelTypePending is set only when the loading state was actually shown.
   */
  private fun showChannelType(channelType: ChannelType) {
    if (view.isActive) {
      view.showLoadingState(channelType)
      channelTypePending = true
    }
  }

  /**
   * True only with PSTN fallback disabled, an active view, and VoIP usable at the current
   * threshold.
   */
  private fun canStartInstantCall(): Boolean {
    return !sensitivityEnabled &&
        view.isActive &&
        view.isVoipAvailable(fallbackNumberSensitivity)
  }

  private fun showMenuPath(responseValue: GetMenuPath.ResponseValue) {
    view.showChannelDescription(
        view.reversePathForRtl(responseValue.menuPath),
        channelType
    )
  }

  private fun showMenuName() {
    view.showChannelDescription(
        view.reversePathForRtl(selectedMenu?.name),
        channelType
    )
  }

  companion object {

    /**
     * Substitutes PstnCall for VoipCall
     *
     * @param channels the array to substitute items in
     */
    fun substituteVoipCall(channels: ArrayList<Channel>) {
      // Keeps the last instant-call and PSTN channels found, so with duplicates only the last
      // instant call is removed.
      var instantCallChannel: InstantCallChannel? = null
      var pstnChannel: PstnCallChannel? = null
      channels.forEach {
        if (it is InstantCallChannel) {
          instantCallChannel = it
        }

        if (it is PstnCallChannel) {
          pstnChannel = it
        }
      }

      // The list is changed in place and the instant call is disabled before removal. Example:
      // [Chat, InstantCall] becomes [Chat, PstnCall built from the instant call]; [InstantCall,
      // PstnCall] becomes [PstnCall] with that PSTN channel enabled.
      instantCallChannel?.let { instantCall ->
        instantCall.setEnabled(false)
        channels.remove(instantCall)
        if (pstnChannel == null) {
          channels.add(PstnCallChannel(instantCall))
        } else {
          pstnChannel?.setEnabled(true)
        }

        Logger.d("VoIP call is substituted because of bad network")
      }
    }
  }
}
