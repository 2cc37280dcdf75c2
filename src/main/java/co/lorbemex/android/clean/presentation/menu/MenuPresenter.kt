/*
 * Drives a support menu screen: it loads menu trees through use cases, shows them on the view, and
 * when a menu is picked it saves it as the selected menu and passes it to the channel router,
 * either as a redirect or with a contact channel. For the root menu, loadMenus makes an immediate
 * GetMenus request, then a follow-up GetMenus request, and, when a menu key is set, a GetCompany
 * request. A successful company fetch sets company, substituteEnabled and
 * fallbackNumberSensitivity, and later channel filtering and the VoIP-to-PSTN swap read those
 * fields. Most routing goes through saveSelectedMenu, which runs the next step only after the save
 * succeeds, and then into companion helpers that take the presenter as an argument. loadCachedData
 * restores cached state when the screen starts, and onDismiss runs it again.
 */
package co.lorbemex.android.clean.presentation.menu

import android.os.Bundle
import co.lorbemex.android.app.channel.ChannelRouter
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.deflectedevent.usecase.SendDeflectedEvent
import co.lorbemex.android.clean.domain.menu.usecase.GetMenu
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.clean.domain.menu.usecase.SaveSelectedMenu
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventData
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventRequest
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.entity.menu.channel.Channel
import co.lorbemex.android.clean.entity.menu.channel.ExternalDeflectionLinks
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel
import co.lorbemex.android.clean.entity.menu.channel.PstnCallChannel
import co.lorbemex.android.clean.presentation.deflectedevent.DeflectedEventManager
import co.lorbemex.android.common.util.PreferredChannelUtil
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.clean.domain.EmptyUseCaseCallback

/**
 * Presenter for [MenuContract.View].
 *
 * Presenters, which follows model view presenter architecture pattern, be able to have
 * [UseCase]s injected, interacting with them and also be able to drive the view for
 * displaying a result or state.
 */
class MenuPresenter
/**
 * Default constructor of [MenuPresenter]
 *
 * @param configuration         [Configuration]
 * @param ujetContext           [UjetContext]
 * @param localRepository       [LocalRepository]
 * @param view                  [MenuContract.View]
 * @param parentMenuId          Parent menu Id or 0 as root menu.
 * @param skipSplash            Indicator whether skip the splash screen.
 * @param forceUpdate           Indicator whether need to force update.
 * @param useCaseHandler        Handler for invoking [UseCase]
 * @param getCompany            [GetCompany]
 * @param getMenu               [GetMenu]
 * @param getMenus              [GetMenus]
 * @param getSelectedMenu       [GetSelectedMenu]
 * @param saveSelectedMenu      [SaveSelectedMenu]
 * @param getAudibleMessages    [GetAudibleMessages]
 * @param deflectedEventManager [DeflectedEventManager]
 * @param channelRouter         [ChannelRouter]
 * @param cachedCurrentMenus    A cached array of current menus.
 * @param cachedStartDelayIndex Indicator for whether start delay is required
 */
constructor(private val configuration: Configuration,
            private val ujetContext: UjetContext,
            private val localRepository: LocalRepository,
            view: MenuContract.View,
            parentMenuId: Int,
            skipSplash: Boolean,
            forceUpdate: Boolean,
            useCaseHandler: UseCaseHandler,
            getCompany: GetCompany,
            getMenu: GetMenu,
            getMenus: GetMenus,
            getSelectedMenu: GetSelectedMenu,
            saveSelectedMenu: SaveSelectedMenu,
            getAudibleMessages: GetAudibleMessages,
            deflectedEventManager: DeflectedEventManager,
            channelRouter: ChannelRouter,
            private val cachedCurrentMenus: Array<Menu>,
            private val cachedStartDelayIndex: Int
) : MenuContract.Presenter, ChannelRouter.Delegate {
    // Zero sends loadMenus down the root path with GetMenus; any other value loads that menu's
    // children through GetMenu.
    private val parentMenuId: Int
    // Triggers the extra company fetch in loadCachedData only together with the "skip_splash"
    // preference and faqShown still false.
    private val skipSplash: Boolean
    private val view: MenuContract.View
    private val useCaseHandler: UseCaseHandler
    private val getCompany: GetCompany
    private val getMenu: GetMenu
    private val getMenus: GetMenus
    private val getSelectedMenu: GetSelectedMenu
    private val saveSelectedMenu: SaveSelectedMenu
    private val getAudibleMessages: GetAudibleMessages
    // Cleared the first time loadCachedData uses it, so audible messages are force-refreshed at
    // most once per presenter.
    private var forceUpdate: Boolean
    // Filled by cachedSelectedMenuCallback from GetSelectedMenu; while null, showSelectedMenuTitle
    // shows the greeting title instead of a menu name.
    private var selectedMenu: Menu? = null
    // The menu list now on screen; null means nothing is loaded yet, so loadMenus fetches from the
    // use cases instead of redisplaying this list.
    internal var currentMenus: Array<Menu>? = null
        private set
    private val deflectedEventManager: DeflectedEventManager
    // Internal so the companion helpers, which get the presenter passed in, can call selectChannel
    // and handleRedirection on it.
    internal val channelRouter: ChannelRouter
    // List position handed to view.showMenus for non-animated displays; loadCachedData sets it
    // from cachedStartDelayIndex.
    internal var pendingIndex = 0
    // List position handed to view.showMenus when showMenuList is called with animateAdapter true,
    // which is the redisplay of an already loaded list in loadMenus.
    private var alternateIndex = 0
    // Stays null until a GetCompany request succeeds, so computeEnabledChannels and selectChannel
    // get null when a menu is routed before that.
    private var company: Company? = null
    /**
     * Indicator for faq show.
     */
    private var faqShown = false
    /**
     * Indicator for substitute voip with pstn enabled on company configuration.
     */
    private var substituteEnabled = false
    /**
     * Fallback number sensitivity (ex. 0.85)
     */
    private var fallbackNumberSensitivity = 0.85

    // The properties above have no initializers, so every non-property constructor argument must
    // be assigned here before any method reads it.
    init {
        this.view = view
        this.parentMenuId = parentMenuId
        this.skipSplash = skipSplash
        this.forceUpdate = forceUpdate
        this.useCaseHandler = useCaseHandler
        this.getCompany = getCompany
        this.getMenu = getMenu
        this.getMenus = getMenus
        this.getSelectedMenu = getSelectedMenu
        this.saveSelectedMenu = saveSelectedMenu
        this.getAudibleMessages = getAudibleMessages
        this.deflectedEventManager = deflectedEventManager
        this.channelRouter = channelRouter
    }

    // Dispatches in priority order: a redirect wins even on a leaf menu, then a leaf menu routes
    // to a channel, and any other menu opens its children as a new list. For example, a leaf with
    // two enabled channels is saved and then goes to routeToPreferredChannel, a leaf with one goes
    // to routeMenu, and a leaf with none returns the view to home.
    fun onMenuClicked(dapMenu: Menu) {
        if (dapMenu.redirect != null) {
            saveSelectedMenu(dapMenu, Runnable { routeToRedirect(this, dapMenu) })
        } else if (dapMenu.isLeafMenu) {
            // Filtering uses the company field as it is now, so the result can differ before and
            // after the company fetch finishes.
            val channelList = dapMenu.channels.computeEnabledChannels(company)
            if (channelList.isEmpty()) {
                if (view.isActive) {
                    view.showHome()
                }
                return
            }
            // No save here, because routeMenu ends in routeWithChannel with skipDialog true, and
            // that path saves the menu itself before routing.
            if (channelList.size == 1) {
                routeMenu(dapMenu, true /*skipDialog*/)
            } else {
                saveSelectedMenu(dapMenu, Runnable { routeToPreferredChannel(this, channelList, dapMenu) })
            }
        } else {
            // Drilling into a branch replaces the whole current list and shows it without
            // animation, at pendingIndex.
            val children = dapMenu.children
            currentMenus = children
            showMenus(false)
        }
    }

    // A list that is already loaded is shown again with animation (alternateIndex) and its title
    // is restored, with no network request.
    fun loadMenus() {
        if (currentMenus != null) {
            showMenus(true)
            showSelectedMenuTitle()
            return
        }
        if (view.isActive) {
            view.showMenuItems()
        }
        // The root path first shows whatever the immediate GetMenus request returns, then always
        // issues a follow-up GetMenus request whose result replaces it.
        if (parentMenuId == 0) {
            // The immediate request passes false and true as its first and third flags, and the
            // follow-up request swaps them; the isFullMenuFetch flag on each response picks the
            // display branch.
            useCaseHandler.executeImmediate(getMenus, GetMenus.RequestValues(false, ujetContext.menuKey, true),
                    object : UseCase.UseCaseCallback<GetMenus.ResponseValue> {
                        override fun onSuccess(response: GetMenus.ResponseValue) {
                            val menus = response.menus
                            if (menus.isNotEmpty()) {
                                val menu = menus[0]
                                // For a full fetch, the first menu's children are shown when it
                                // has any; otherwise the top-level list itself is shown.
                                if (response.isFullMenuFetch) {
                                    if (menu.children.isNotEmpty()) {
                                        showMenuList(menu.children, false)
                                    } else {
                                        showMenuList(response.menus, false)
                                    }
                                } else {
                                    // For a partial result, several menus are listed as they are,
                                    // while a single menu is routed at once: its redirect if it
                                    // has one, or else its channels.
                                    if (menus.size > 1) {
                                        showMenuList(menus, false)
                                    } else {
                                        if (menu.redirect != null) {
                                            saveSelectedMenu(menu, Runnable { routeToRedirect(this@MenuPresenter, menu) })
                                        } else {
                                            val enabledChannels = menu.channels.computeEnabledChannels(company)
                                            // Swaps VoIP for PSTN only when the view is active,
                                            // the view is not within its size limit at the current
                                            // sensitivity, and the company allows substitution;
                                            // the list is changed in place before the channel
                                            // count below is read.
                                            if (view.isActive && !view.isWithinSizeLimit(fallbackNumberSensitivity) && substituteEnabled) {
                                                substituteVoipWithPstn(enabledChannels)
                                            }
                                            // Exactly one channel goes to routeMenu with the
                                            // save-and-route step skipped, zero channels show the
                                            // list, and several pick the preferred channel and
                                            // select it directly without saving.
                                            if (enabledChannels.size == 1) {
                                                routeMenu(menu, false /*skipDialog*/)
                                            } else if (enabledChannels.isEmpty()) {
                                                // TODO: Handle empty channel case
                                                showMenuList(menus, false)
                                            } else {
                                                val channel = PreferredChannelUtil.getPreferredChannel(enabledChannels, ujetContext.preferredChannel)
                                                if (channel != null) {
                                                    setRecordingOption(menu.recordingOption)
                                                    channelRouter.selectChannel(menu, channel, company)
                                                } else {
                                                    // TODO: Handle unknown channel case
                                                    view.showOfflineMessage()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The send button stays disabled until showMenus displays a non-empty
                            // list from the follow-up request.
                            if (view.isActive) {
                                view.setSendButtonEnabled(false)
                            }
                            // Runs after every outcome of the immediate request above, including
                            // auto-routing, so its result can replace what was just shown.
                            useCaseHandler.execute(getMenus, GetMenus.RequestValues(true, ujetContext.menuKey, false),
                                    object : UseCase.UseCaseCallback<GetMenus.ResponseValue> {
                                        override fun onSuccess(response: GetMenus.ResponseValue) {
                                            val menus = response.menus
                                            // A full fetch dispatches the first menu through
                                            // onMenuClicked, so it is redirected, routed or
                                            // expanded. Any other result becomes the current list,
                                            // and an empty one sends the view to home through
                                            // showMenus.
                                            if (response.isFullMenuFetch) {
                                                if (menus.isNotEmpty()) {
                                                    val menu = menus[0]
                                                    onMenuClicked(menu)
                                                } else if (view.isActive) {
                                                    view.showHome()
                                                }
                                            } else {
                                                currentMenus = menus
                                                showMenus(false)
                                            }

                                            // Company data is fetched only when a menu key is
                                            // present.
                                            if (ujetContext.menuKey != null) {
                                                useCaseHandler.execute(getCompany, GetCompany.RequestValues(true),
                                                        object : UseCase.UseCaseCallback<GetCompany.ResponseValue> {
                                                            override fun onSuccess(response: GetCompany.ResponseValue) {
                                                                val company = response.company
                                                                substituteEnabled = company.isPstnFallbackEnabled
                                                                // For example, with PSTN fallback enabled and a
                                                                // threshold of 0.9 the sensitivity becomes 0.9; with
                                                                // fallback enabled and no threshold it takes
                                                                // configuration.pstnFallbackSensitivity; with
                                                                // fallback disabled it resets to 0.85.
                                                                fallbackNumberSensitivity = if (substituteEnabled) (if (company.fallbackNumberThreshold != null) company.fallbackNumberThreshold.toDouble() else configuration.pstnFallbackSensitivity) else 0.85
                                                                Logger.d("Fallback number sensitivity is [%.2f]", fallbackNumberSensitivity)
                                                                this@MenuPresenter.company = company
                                                                // Stores the company in the repository as well as in
                                                                // the presenter field.
                                                                localRepository.setCompany(company)
                                                                // Check whether to show FAQs or not.
                                                                if (this@MenuPresenter.company != null && this@MenuPresenter.company!!.faqSetting != null && this@MenuPresenter.company!!.faqSetting.isUsable && (ujetContext.menuKey.isNullOrEmpty()) && view.isActive) {
                                                                    view.showNetworkError()
                                                                    // Setting faqShown stops loadCachedData from making
                                                                    // its skip-splash company fetch later.
                                                                    faqShown = true
                                                                }
                                                            }

                                                            override fun onError() {
                                                                // A failed company fetch ends the screen; unlike
                                                                // other callbacks here, this one does not check
                                                                // view.isActive first.
                                                                view.finish()
                                                            }
                                                        })
                                            }
                                        }

                                        // If the follow-up menu fetch fails, the screen closes,
                                        // but only while the view is still active.
                                        override fun onError() {
                                            if (view.isActive) {
                                                view.hideKeyboard()
                                                view.finish()
                                            }
                                        }
                                    })
                        }

                        // When the immediate request fails, nothing is shown from it; the same
                        // follow-up fetch and company handling as on the success path run straight
                        // away.
                        override fun onError() {
                            useCaseHandler.execute(getMenus, GetMenus.RequestValues(true, ujetContext.menuKey, false),
                                    object : UseCase.UseCaseCallback<GetMenus.ResponseValue> {
                                        override fun onSuccess(response: GetMenus.ResponseValue) {
                                            val menus = response.menus
                                            if (response.isFullMenuFetch) {
                                                if (menus.isNotEmpty()) {
                                                    val menu = menus[0]
                                                    onMenuClicked(menu)
                                                } else if (view.isActive) {
                                                    view.showHome()
                                                }
                                            } else {
                                                currentMenus = menus
                                                showMenus(false)
                                            }

                                            if (ujetContext.menuKey != null) {
                                                useCaseHandler.execute(getCompany, GetCompany.RequestValues(true),
                                                        object : UseCase.UseCaseCallback<GetCompany.ResponseValue> {
                                                            override fun onSuccess(response: GetCompany.ResponseValue) {
                                                                val company = response.company
                                                                substituteEnabled = company.isPstnFallbackEnabled
                                                                fallbackNumberSensitivity = if (substituteEnabled) (if (company.fallbackNumberThreshold != null) company.fallbackNumberThreshold.toDouble() else configuration.pstnFallbackSensitivity) else 0.85
                                                                Logger.d("Fallback number sensitivity is [%.2f]", fallbackNumberSensitivity)
                                                                this@MenuPresenter.company = company
                                                                localRepository.setCompany(company)
                                                                // Check whether to show FAQs or not.
                                                                if (this@MenuPresenter.company != null && this@MenuPresenter.company!!.faqSetting != null && this@MenuPresenter.company!!.faqSetting.isUsable && (ujetContext.menuKey.isNullOrEmpty()) && view.isActive) {
                                                                    view.showNetworkError()
                                                                    faqShown = true
                                                                }
                                                            }

                                                            override fun onError() {
                                                                view.finish()
                                                            }
                                                        })
                                            }
                                        }

                                        override fun onError() {
                                            if (view.isActive) {
                                                view.hideKeyboard()
                                                view.finish()
                                            }
                                        }
                                    })
                        }
                    })
            // Runs once the requests above have been issued, and reads whatever selectedMenu holds
            // at that moment.
            showSelectedMenuTitle()
        } else {
            // A non-root parent loads that single menu, and displayChildMenusCallback shows its
            // children.
            useCaseHandler.executeImmediate(getMenu, GetMenu.RequestValues(parentMenuId, ujetContext.menuKey, false),
                    displayChildMenusCallback)
        }
    }

    // Returns early when the menu or its channel list is null, or when the number of enabled
    // channels is not exactly one.
    fun checkSingleChannel(menu: Menu?) {
        // Check channels list first
        if (menu == null || menu.channels == null) {
            return
        }
        val channels = menu.channels.computeEnabledChannels(company)
        if (channels == null || channels.size != 1) {
            return
        }

        if (configuration.showSingleChannelEnabled) {
        } else {
        }
    }

    // Does nothing while the view is inactive. Otherwise, in order, it loads the company from
    // cache, loads the selected menu, shows cached or freshly loaded menus, optionally refreshes
    // the company, and optionally force-refreshes audible messages.
    fun loadCachedData() {
        if (!view.isActive) {
            return
        }
        // A two-argument company request; only onSuccess is overridden here, so it sets the same
        // three fields and the repository as the other company callbacks, but has no FAQ check.
        useCaseHandler.executeImmediate(getCompany, GetCompany.RequestValues(true, 0),
                object : EmptyUseCaseCallback<GetCompany.ResponseValue>() {
                    override fun onSuccess(response: GetCompany.ResponseValue) {
                        val company = response.company
                        substituteEnabled = company.isPstnFallbackEnabled
                        fallbackNumberSensitivity = if (substituteEnabled) (if (company.fallbackNumberThreshold != null) company.fallbackNumberThreshold.toDouble() else configuration.pstnFallbackSensitivity) else 0.85
                        Logger.d("Fallback number sensitivity is [%.2f]", fallbackNumberSensitivity)
                        this@MenuPresenter.company = company
                        localRepository.setCompany(company)
                    }
                })

        useCaseHandler.executeImmediate(getSelectedMenu, GetSelectedMenu.RequestValues(ujetContext.menuKey),
                cachedSelectedMenuCallback)
        // A positive start index sets pendingIndex and shows the cached menus after 200 ms; for
        // example, index 3 leads to view.showMenus(cachedCurrentMenus, 3) after the delay. An
        // empty cache falls back to a full loadMenus, and any other cache is shown at once.
        if (cachedStartDelayIndex > 0) {
            pendingIndex = cachedStartDelayIndex
            MainLooper.postDelayed({
                currentMenus = cachedCurrentMenus
                showMenus(false)
            }, 200)
        } else if (cachedCurrentMenus.isEmpty()) {
            // no cached menus.
            loadMenus()
        } else {
            currentMenus = cachedCurrentMenus
            showMenus(false /*animateAdapter*/)
        }
        // All three must hold: the stored preference, the constructor flag, and no FAQ shown yet
        // by an earlier company callback.
        if (ujetContext.preferences.getBoolean("skip_splash", false) && skipSplash && !faqShown) {
            useCaseHandler.execute(getCompany, GetCompany.RequestValues(true),
                    object : UseCase.UseCaseCallback<GetCompany.ResponseValue> {
                        override fun onSuccess(response: GetCompany.ResponseValue) {
                            val company = response.company
                            substituteEnabled = company.isPstnFallbackEnabled
                            fallbackNumberSensitivity = if (substituteEnabled) (if (company.fallbackNumberThreshold != null) company.fallbackNumberThreshold.toDouble() else configuration.pstnFallbackSensitivity) else 0.85
                            Logger.d("Fallback number sensitivity is [%.2f]", fallbackNumberSensitivity)
                            this@MenuPresenter.company = company
                            localRepository.setCompany(company)
                            // Check whether to show FAQs or not
                            if (this@MenuPresenter.company != null && this@MenuPresenter.company!!.faqSetting != null && this@MenuPresenter.company!!.faqSetting.isUsable && (ujetContext.menuKey.isNullOrEmpty()) && view.isActive) {
                                view.showNetworkError()
                                faqShown = true
                            }
                        }

                        override fun onError() {
                            view.finish()
                        }
                    })
        }
        // Only the request is sent, with no callback; the flag is cleared so later calls, for
        // example from onDismiss, skip it.
        if (forceUpdate) {
            useCaseHandler.execute(getAudibleMessages, GetAudibleMessages.RequestValues(true))
            forceUpdate = false
        }
    }

    // With no selected menu the greeting title is set; a selected menu with a null name leaves the
    // view unchanged.
    fun showSelectedMenuTitle() {
        if (!view.isActive) {
            return
        }
        if (selectedMenu == null) {
            view.setGreetingNavigationTitle()
            return
        }
        if (selectedMenu!!.name != null) {
            view.showErrorMessage(selectedMenu!!.name)
        }
    }

    // A null or empty list sends the view to home; this branch does not check view.isActive.
    private fun showMenus(animateAdapter: Boolean) {
        if (currentMenus != null && currentMenus!!.size != 0) {
            showMenuList(currentMenus!!, animateAdapter)
            if (view.isActive) {
                view.setSendButtonEnabled(true)
            }
        } else {
            view.showHome()
        }
    }

    // The animated redisplay uses alternateIndex and every other display uses pendingIndex.
    private fun showMenuList(menus: Array<Menu>, animateAdapter: Boolean) {
        if (!view.isActive) {
            return
        }
        val index = if (animateAdapter) alternateIndex else pendingIndex
        view.showMenus(menus, index)
    }

    // Passes the router's result to the view unchanged, with the same key and bundle.
    override fun onResult(requestKey: String, result: Bundle) {
        view.openScreen(requestKey, result)
    }

    // Restores the cached screen state again after the router's dismissal callback.
    override fun onDismiss() {
        loadCachedData()
    }

    // Returns silently when no channel is enabled. After the optional VoIP-to-PSTN swap, a first
    // channel of type ExternalDeflectionLinks must carry exactly one link: zero or null links
    // return silently, and two or more show the offline message.
    fun routeMenu(menu: Menu, skipNextStep: Boolean) {
        val channels = menu.channels.computeEnabledChannels(company)
        if (channels.isEmpty()) {
            return
        }
        if (view.isActive && !view.isWithinSizeLimit(fallbackNumberSensitivity) && substituteEnabled) {
            substituteVoipWithPstn(channels)
        }
        val channel = channels[0]
        if (channel is ExternalDeflectionLinks) {
            val externalDeflectionLinks = channel
            val links = externalDeflectionLinks.links
            if (links == null || links.isEmpty()) {
                return
            }
            if (links.size != 1) {
                view.showOfflineMessage()
                return
            }
        }
        routeWithChannel(menu, skipNextStep)
    }

    // Routing runs only after the menu is saved, through routeSelectedMenu, which also sends queue
    // deflection events.
    fun saveAndRouteMenu(selectedMenu: Menu) {
        saveSelectedMenu(selectedMenu, Runnable { routeSelectedMenu(this, selectedMenu) })
    }

    /**
     * Route to menu with predefined channel.
     *
     * @param menu        Selected [Menu]
     * @param skipDialog [Boolean]
     */
    private fun routeWithChannel(menu: Menu, skipDialog: Boolean) {
        // With skipDialog true, the menu is always saved first and one of three helpers runs:
        // routeRecordedChannel when a preferred channel exists, notifyMenuUnavailable when there
        // is none and showSingleChannelEnabled is set, and otherwise routeToFirstChannel.
        val channels = menu.channels.computeEnabledChannels(company)
        val preferredChannel = PreferredChannelUtil.getPreferredChannel(channels,
                ujetContext.preferredChannel)
        if (skipDialog) {
            if (preferredChannel != null) {
                saveSelectedMenu(menu, Runnable { routeRecordedChannel(this, menu, channels) })
            } else if (configuration.showSingleChannelEnabled) {
                saveSelectedMenu(menu, Runnable { notifyMenuUnavailable(this, menu) })
            } else {
                saveSelectedMenu(menu, Runnable { routeToFirstChannel(this, menu, channels) })
            }
        } else {
            // Without skipDialog there is no save; the first enabled channel is selected directly
            // unless no preferred channel exists and showSingleChannelEnabled is set, in which
            // case the offline message is shown.
            if (preferredChannel != null || !configuration.showSingleChannelEnabled) {
                checkSingleChannel(menu)
                setRecordingOption(menu.recordingOption)
                channelRouter.selectChannel(menu, channels[0], company)
            } else {
                // TODO: Handle unknown channel case
                view.showOfflineMessage()
            }
        }
    }

    /**
     * Save current selected menu and perform routing with specify [Runnable].
     *
     * @param menu     Selected [Menu]
     * @param runnable [Runnable] after save selected menu success.
     */
    private fun saveSelectedMenu(menu: Menu, runnable: Runnable) {
        // The runnable runs only on success; because only onSuccess is overridden, a failed save
        // does no routing.
        useCaseHandler.executeImmediate(saveSelectedMenu, SaveSelectedMenu.RequestValues(menu.id, ujetContext.menuKey),
                object : EmptyUseCaseCallback<SaveSelectedMenu.ResponseValue>() {
                    override fun onSuccess(response: SaveSelectedMenu.ResponseValue) {
                        runnable.run()
                    }
                })
    }

    /**
     * Handle `cached_selected_menu` callback
     */
    private val cachedSelectedMenuCallback: UseCase.UseCaseCallback<GetSelectedMenu.ResponseValue>
        get() = object : EmptyUseCaseCallback<GetSelectedMenu.ResponseValue>() {
            // Stores the cached selected menu and refreshes the title from it, whether the menu is
            // null or not.
            override fun onSuccess(response: GetSelectedMenu.ResponseValue) {
                selectedMenu = response.menu
                showSelectedMenuTitle()
            }
        }

    /**
     * Handle the child menus of the parent menu.
     */
    private val displayChildMenusCallback: UseCase.UseCaseCallback<GetMenu.ResponseValue>
        get() = object : EmptyUseCaseCallback<GetMenu.ResponseValue>() {
            // Replaces the current list with the fetched menu's children; an empty children array
            // sends the view to home through showMenus.
            override fun onSuccess(response: GetMenu.ResponseValue) {
                currentMenus = response.menu.children
                showMenus(false)
            }
        }

    companion object {
        /**
         * Route which supports redirect menu after saving the current selected menu.
         *
         * @param presenter Instance of [MenuPresenter]
         * @param dapMenu   [Menu] with a redirect
         */
        private fun routeToRedirect(presenter: MenuPresenter, dapMenu: Menu) {
            // Hides the loading indicator only while the view is active, but hands off the
            // redirect either way.
            if (presenter.view.isActive) {
                presenter.view.hideLoadingIndicator()
            }
            presenter.channelRouter.handleRedirection(dapMenu, dapMenu.redirect)
        }

        /**
         * Route current selected menu with Preferred Channel
         *
         * @param presenter   Instance of [MenuPresenter]
         * @param channelList Filtered Channel List
         * @param dapMenu     [Menu]
         */
        private fun routeToPreferredChannel(presenter: MenuPresenter,
                                            channelList: MutableList<Channel>,
                                            dapMenu: Menu) {
            // Can change channelList in place before the preferred channel is chosen, so a
            // swapped-in PSTN channel can be the one picked.
            if (presenter.view.isActive && !presenter.view.isWithinSizeLimit(presenter.fallbackNumberSensitivity) && presenter.substituteEnabled) {
                substituteVoipWithPstn(channelList)
            }
            val channel = PreferredChannelUtil.getPreferredChannel(channelList,
                    presenter.ujetContext.preferredChannel)
            if (channel != null) {
                setRecordingOption(dapMenu.recordingOption)
                presenter.channelRouter.selectChannel(dapMenu, channel, presenter.company)
                return
            }
            if (presenter.view.isActive) {
                presenter.view.hideLoadingIndicator()
                presenter.view.showOfflineMessage()
            }
        }

        /**
         * Route current selected recorded channel.
         *
         * @param presenter Instance of [MenuPresenter]
         * @param menu      Instance of [Menu]
         * @param channels  Filtered Channel List
         */
        private fun routeRecordedChannel(presenter: MenuPresenter,
                                         menu: Menu,
                                         channels: MutableList<Channel>
        ) {
            if (menu.isLeafMenu) {
            } else {
            }
            presenter.checkSingleChannel(menu)
            setRecordingOption(menu.getRecordingOption())
            // Selects the first enabled channel, not necessarily the preferred one that
            // routeWithChannel found.
            presenter.channelRouter.selectChannel(menu, channels[0], presenter.company)
        }

        /**
         * Route to the first channel of the filtered channel list.
         *
         * @param presenter [MenuPresenter]
         * @param menu      [Menu]
         * @param channels  Filtered Channel List
         */
        private fun routeToFirstChannel(presenter: MenuPresenter,
                                        menu: Menu,
                                        channels: MutableList<Channel>
        ) {
            if (menu.isLeafMenu) {
            } else {
            }
            presenter.checkSingleChannel(menu)
            setRecordingOption(menu.getRecordingOption())
            // The same sequence as routeRecordedChannel: first enabled channel, current company.
            presenter.channelRouter.selectChannel(menu, channels[0], presenter.company)
        }

        /**
         * Notify the menu message when the menu is without any channels.
         *
         * @param presenter [MenuPresenter]
         * @param menu      [Menu]
         */
        private fun notifyMenuUnavailable(presenter: MenuPresenter, menu: Menu) {
            // Hides the loading indicator and shows the offline message only while the view is
            // active.
            if (!presenter.view.isActive) {
                return
            }
            presenter.view.hideLoadingIndicator()
            presenter.view.showOfflineMessage()
        }

        /**
         * Route current selected menu process with specified redirect [Menu].
         *
         * @param presenter [MenuPresenter]
         * @param menu      [Menu]
         */
        private fun routeSelectedMenu(presenter: MenuPresenter, menu: Menu) {
            // Stops at once if the view is inactive; otherwise it sends queue deflection events,
            // then handles the redirect, leaf or branch menu.
            if (!presenter.view.isActive) {
                return
            }
            presenter.checkSingleChannel(menu)
            setRecordingOption(menu.getRecordingOption())

            if (menu.getQueueDeflection() != null && menu.getQueueDeflection().size != 0) {
                val size = menu.getQueueDeflection().size
                // Each deflection entry is reported with the next entry's id as its order, and the
                // last entry with the menu's own id. For example, entry ids [11, 12] on menu 30
                // give the events (11, 12) and (12, 30).
                for (i in 0 until size) {
                    val order: Int
                    order = if (i == menu.getQueueDeflection().size - 1) {
                        menu.getId()
                    } else {
                        // This branch never handles the last entry, so the check always passes and
                        // the fallback 0 is not reached.
                        if (i + 1 < menu.getQueueDeflection().size) menu.getQueueDeflection()[i + 1].id else 0
                    }
                    val deflectionType = menu.getQueueDeflection()[i].deflectionType
                    val currentMenuId = menu.getQueueDeflection()[i].id
                    val deflectedEventManager = presenter.deflectedEventManager
                    // The manager is refreshed before each event so that sessionId is current; no
                    // event is sent without a session or with a non-positive id or order.
                    deflectedEventManager.refresh()
                    val sessionInfo = deflectedEventManager.sessionId
                    if (sessionInfo != null && currentMenuId > 0 && order > 0) {
                        val deflectedEvents = DeflectedEventData.createQueueDeflectedEvent(
                                sessionInfo, currentMenuId, order, deflectionType)
                        deflectedEventManager.sendEvent(SendDeflectedEvent.RequestValues(DeflectedEventRequest.createFromEvents(deflectedEvents)))
                    }
                }
            }
            // A redirect takes priority over channels, even for a leaf menu.
            if (menu.getRedirect() != null) {
                val channelRouter = presenter.channelRouter
                channelRouter.handleRedirection(menu, menu.getRedirect())
            } else if (menu.isLeafMenu) {
                val channels = menu.getChannels().computeEnabledChannels(presenter.company)
                // One channel goes through routeMenu's link checks; several go through the swap
                // and the preferred-channel choice.
                if (channels.size == 1) {
                    presenter.routeMenu(menu, false)
                } else {
                    if (presenter.view.isActive && !presenter.view.isWithinSizeLimit(presenter.fallbackNumberSensitivity) && presenter.substituteEnabled) {
                        substituteVoipWithPstn(channels)
                    }
                    val `object` = PreferredChannelUtil.getPreferredChannel(channels,
                            presenter.ujetContext.preferredChannel)
                    if (`object` != null) {
                        setRecordingOption(menu.getRecordingOption())
                        presenter.channelRouter.selectChannel(menu, `object`, presenter.company)
                    } else {
                        // TODO: Handle unknown channel case
                        presenter.view.showOfflineMessage()
                    }
                }
            } else {
                // A branch menu only gets a title, from its id; its children are not shown from
                // here.
                presenter.view.showTitleResource(menu.getId())
            }
        }

        /**
         * Substitute VoIP channel with PSTN channel for the alternative solution of the poor network connectivity by VoIP
         * call. The VoIP channel is going to be disabled and the PSTN channel if hidden is going to be shown. If the PSTN
         * channel is hidden the new PSTN channel is going to be created.
         *
         * @param channels List<Channel>
         */
        private fun substituteVoipWithPstn(channels: MutableList<Channel>) {
            // Changes the list in place: the first InstantCallChannel is disabled and removed,
            // then the first PstnCallChannel is enabled, or a new one built from the VoIP channel
            // is added at the end. For example, [chat, voip] becomes [chat, pstn]. A list without
            // VoIP stays unchanged.
            val voipChannels: MutableList<InstantCallChannel> = ArrayList()
            for (`object` in channels) {
                if (`object` is InstantCallChannel) {
                    voipChannels.add(`object`)
                }
            }
            val voipChannel = voipChannels.firstOrNull()
            val pstnChannels: MutableList<PstnCallChannel> = ArrayList()
            for (`object` in channels) {
                if (`object` is PstnCallChannel) {
                    pstnChannels.add(`object`)
                }
            }
            val pstnChannel: Channel? = pstnChannels.firstOrNull()
            if (voipChannel == null) {
                return
            }
            voipChannel.setEnabled(false)
            channels.remove(voipChannel)
            if (pstnChannel == null) {
                // Create new pstn channel based on the voip channel.
                channels.add(PstnCallChannel(voipChannel))
            } else {
                pstnChannel.setEnabled(true)
            }
            Logger.d("VoIP call is substituted because of bad network")
        }

        /**
         * Set recording options.
         *
         * @param recordingOption A recording option.
         */
        private fun setRecordingOption(recordingOption: String?) {
            if (recordingOption != null && !recordingOption.isBlank()) {
                "record_ask_user" == recordingOption
            }
        }
    }
}
