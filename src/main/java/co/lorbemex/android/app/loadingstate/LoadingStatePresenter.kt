/*
 * Loads company and menu data through use cases and then routes the user to a contact channel or
 * deflection for the loading screen. startPresenter runs a company lookup and a selected-menu
 * lookup, sets the VoIP fallback threshold, and fetches menus when forceUpdate is set. The first
 * menu's redirect goes to handleMenuOption, while onMenusLoaded sends a leaf menu with exactly one
 * enabled channel to routeToChannel and otherwise restarts the activity. routeToChannel branches
 * on the channel type into calls, voicemail, chat, email, scheduling or external links. Use-case
 * callbacks write shared fields (company, currentMenu, recordAskUser, smartActionActive) that
 * later routing reads, and most view calls first check view.isActive.
 */
package co.lorbemex.android.app.loadingstate

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.menu.usecase.GetMenuPath
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.entity.menu.MenuContactOption
import co.lorbemex.android.clean.entity.menu.channel.Channel
import co.lorbemex.android.clean.entity.menu.channel.ChatChannel
import co.lorbemex.android.clean.entity.menu.channel.EmailChannel
import co.lorbemex.android.clean.entity.menu.channel.ExternalDeflectionLinks
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel
import co.lorbemex.android.clean.entity.menu.channel.PstnCallChannel
import co.lorbemex.android.clean.entity.menu.channel.ScheduledCallChannel
import co.lorbemex.android.clean.entity.menu.channel.VoicemailChannel
import co.lorbemex.android.clean.presentation.deflectedevent.DeflectedEventManager
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.model.WaitTimes
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.libs.logger.Logger
import java.util.Locale
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.common.UjetModule
import co.lorbemex.android.smartaction.manager.SmartActionManager

/**
 * forceUpdate decides whether startPresenter requests the menus itself; every other dependency is
 * used only through the calls below.
 */
internal class LoadingStatePresenter(private val configuration: Configuration,
                                     private val localRepository: LocalRepository,
                                     private val apiManager: ApiManager,
                                     internal val view: LoadingStateContract.View,
                                     private val ujetContext: UjetContext,
                                     private val useCaseHandler: UseCaseHandler,
                                     private val getCompany: GetCompany,
                                     private val getMenuPath: GetMenuPath,
                                     private val getMenus: GetMenus,
                                     private val getSelectedMenu: GetSelectedMenu,
                                     private val deflectedEventManager: DeflectedEventManager,
                                     private val forceUpdate: Boolean) : LoadingStateContract.Presenter {

    /**
     * Set by onMenusLoaded, and by handleMenuOption while mic permission is still pending;
     * routeToChannel reads its recording option.
     */
    internal var currentMenu: Menu? = null
    /**
     * Stays null until the GetCompany callback succeeds, and computeEnabledChannels and the PSTN
     * checks receive that null as is.
     */
    internal var company: Company? = null
    /**
     * When true, routeToChannel's email branch shows enhanced email or smart actions and returns
     * before it checks for an email client.
     */
    private var enhancedEmailSupport = false
    /**
     * When true, a failed VoIP quality check switches to PSTN, and startPresenter takes the
     * threshold from the company or configuration.
     */
    internal var voipFallbackEnabled = false
    /**
     * Decides whether connectWithRecording shows a recording confirmation when the caller passes
     * no recording option.
     */
    internal var recordAskUser = false
    /**
     * Set only in routeToChannel when a pre-session smart action setting exists, and otherwise
     * keeps its previous value.
     */
    internal var smartActionActive = false
    internal var numberSensitivity = DEFAULT_NUMBER_SENSITIVITY

    override fun startPresenter() {
        Logger.v("presenter start")
        val requestValues = GetCompany.RequestValues(true, 0)
        // On error, company stays null and enhancedEmailSupport stays false, so later routing
        // falls back to configuration values.
        useCaseHandler.execute(getCompany, requestValues, object : UseCase.UseCaseCallback<GetCompany.ResponseValue> {
            override fun onSuccess(response: GetCompany.ResponseValue) {
                company = response.company
                enhancedEmailSupport = response.company.isEmailEnhancementEnabled
            }

            override fun onError() {
            }
        })

        // Get the selected menu to see if recording is enabled
        useCaseHandler.execute(getSelectedMenu,
                GetSelectedMenu.RequestValues(ujetContext.menuKey),
                object : UseCase.UseCaseCallback<GetSelectedMenu.ResponseValue> {
                    override fun onSuccess(response: GetSelectedMenu.ResponseValue) {
                        response.menu.let {
                            val recordingOption = it.recordingOption
                            // An empty option gives false, and only the exact value
                            // "record_ask_user" gives true; any other text also gives false.
                            recordAskUser = if (recordingOption.isEmpty()) {
                                false
                            } else "record_ask_user" == recordingOption
                        }
                    }

                    override fun onError() {
                        // A failed lookup turns asking off, so calls then go ahead without showing
                        // the recording confirmation.
                        recordAskUser = false
                    }
                })

        // Example: fallback disabled gives 0.85; fallback enabled with a company threshold of 0.7
        // gives 0.7; a null company or threshold gives configuration.pstnFallbackSensitivity.
        numberSensitivity = if (voipFallbackEnabled) {
            company?.fallbackNumberThreshold
                    ?: configuration.pstnFallbackSensitivity
        } else {
            DEFAULT_NUMBER_SENSITIVITY
        }
        Logger.d("Fallback number sensitivity is [%.2f]", numberSensitivity)

        // Without forceUpdate no menu request is made here, and onMenusLoaded, as a contract
        // override, can also be called directly.
        if (forceUpdate) {
            useCaseHandler.executeImmediate(getMenus,
                    GetMenus.RequestValues(true,
                            ujetContext.menuKey, false),
                    object : UseCase.UseCaseCallback<GetMenus.ResponseValue> {
                        override fun onSuccess(response: GetMenus.ResponseValue) {
                            val menu = response.menus.firstOrNull()
                            // handleMenuOption returns Unit, which is not null, so the elvis
                            // branch runs only when there is no first menu or it has no redirect;
                            // onMenusLoaded then handles the empty list.
                            menu?.redirect?.let { handleMenuOption(menu, it) }
                                    ?: onMenusLoaded(response)
                        }

                        override fun onError() {
                            if (view.isActive) {
                                view.showConnectivityError()
                            }
                        }
                    })
        }
    }

    /**
     * Outcomes: a failed or empty response restarts; a redirect goes to handleMenuOption; a leaf
     * menu with no enabled channels shows a connectivity error; a leaf menu with exactly one goes
     * to routeToChannel; every other case falls through to the restart at the end.
     */
    override fun onMenusLoaded(response: GetMenus.ResponseValue) {
        if (response.isSuccess) {
            response.menus.let {
                if (it.isEmpty()) {
                    if (view.isActive) {
                        view.restartActivity()
                    }
                    return
                }

                // Only take first menu
                it[0].let { menu ->
                    val channels = menu.channels.computeEnabledChannels(company)
                    currentMenu = menu

                    // recording option
                    menu.recordingOption?.let { recordingOption ->
                        recordAskUser = if (recordingOption.isEmpty()) {
                            false
                        } else "record_ask_user" == recordingOption
                    }

                    if (menu.redirect != null) {
                        handleMenuOption(menu, menu.redirect!!)
                        return

                    } else if (menu.isLeafMenu) {
                        // Zero channels is treated as a connectivity problem rather than an empty
                        // menu.
                        if (channels.isEmpty()) {
                            if (view.isActive) {
                                view.showConnectivityError()
                            }
                            return

                        } else if (channels.size == 1) {
                            // routeToChannel reads channels[0], so it is reached from here only
                            // when exactly one channel is enabled.
                            routeToChannel(menu)
                            return
                        }
                    }
                }
            }
        }

        if (view.isActive) {
            view.restartActivity()
        }
    }

    /**
     * Exactly one branch runs, checked in order URL, phone, message, temporary redirect; an option
     * matching none of them, or an inactive view, does nothing.
     */
    private fun handleMenuOption(menu: Menu,
                                 contactOption: MenuContactOption) {
        if (view.isActive) {
            when {
                contactOption.isUrl() -> {
                    // Open web browser on mobile
                    deflectedEventManager.addEventDetail("url", contactOption.data)
                    view.openUrlAndFinish(contactOption.data)
                }
                contactOption.isPhoneNumber() -> {
                    // Trigger an phone call to the number
                    // If the deflection number is empty or null, open dialer with
                    // configuration phone number
                    if (contactOption.data.isNullOrEmpty()) {
                        view.showManualRedirectionInput(configuration.fallbackPhoneNumber)
                    } else {
                        view.showManualRedirectionInput(contactOption.data)
                    }
                }
                contactOption.isMessage() -> {
                    // Triggers a messaging app so the user can send message
                    deflectedEventManager.addEventDetail("message", null)
                    view.showMessage(contactOption.data)
                }
                // Without permission, the menu is stored in currentMenu before the request, so
                // currentMenu holds this menu after the permission request; with permission, the
                // call starts right away.
                contactOption.isTemporaryRedirect() -> {
                    if (!view.isPermissionGranted()) {
                        currentMenu = menu
                        view.requestPermissionAlt()
                    } else {
                        // Start calling this menu
                        connectWithRecording(menu.id, RECORDING_OPTION_TEMPORARY_REDIRECTION)
                    }
                }
            }
        }
    }

    /**
     * A non-null recordingOption stores the pending call and opens the menu at once. With null,
     * recordAskUser chooses between asking the user, where the pending call has no option, and
     * going on with "recording_permission_not_asked".
     */
    override fun connectWithRecording(nextMenuId: Int, recordingOption: String?) {
        if (view.isActive) {
            recordingOption?.let {
                view.setPendingCall(nextMenuId, it)
                view.onVoicemailMenuSelected(nextMenuId, it)

            } ?: run {
                // Ask recording option based on current user preference
                if (recordAskUser) {
                    // show dialog to ask
                    view.setPendingCall(nextMenuId, null)
                    view.showRecordingConfirmation()

                } else {
                    view.handleRecordingPermission("recording_permission_not_asked")
                    view.onVoicemailMenuSelected(nextMenuId, null)
                }
            }
        }
    }

    /**
     * If VoIP cannot be used, the view registers a VoIP callback. If smart actions are active, it
     * shows them instead of calling. Otherwise the stored wait time is refreshed and the call goes
     * through connectWithRecording with no recording option.
     */
    override fun startInstantCall(menu: Menu) {
        if (view.isActive) {
            if (view.canUseVoip()) {
                if (smartActionActive) {
                    view.showPsa(ChannelType.ChannelCall, menu.id)
                } else {
                    val waitTime = localRepository.callRepository.getExpectedWaitTime()
                    val language = localRepository.userPreferredLanguage
                    // A stored wait time of 0 starts a server request; any other value only moves
                    // the update time forward.
                    if (waitTime == 0) {
                        val apiCallback = object : ApiCallback<WaitTimes> {
                            override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
                                // A network failure stores 86400 as the wait time, the same value
                                // as an unusable response.
                                saveExpectedWaitTime(86400)
                            }

                            override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<WaitTimes>) {
                                val waitTimes = response.body
                                // Only status 200 with a body supplies the menu's call wait time;
                                // any other status or a null body gives 86400.
                                val expectedWaitTime = if (response.statusCode == 200 && waitTimes != null) {
                                    waitTimes.getCallWaitTime()
                                } else {
                                    86400
                                }
                                saveExpectedWaitTime(expectedWaitTime)
                            }

                            private fun saveExpectedWaitTime(expectedWaitTime: Int) {
                                val currentTime = System.currentTimeMillis()
                                // The wait time is raised to at least 30 seconds and converted to
                                // milliseconds. Example: 12 gives now + 30,000 ms, and 86400 gives
                                // now + 86,400,000 ms.
                                val updateTime = currentTime + 30.coerceAtLeast(expectedWaitTime) * 1000L

                                // Store instant call waiting time
                                localRepository.callRepository.setExpectedWaitTime(expectedWaitTime)
                                localRepository.callRepository.setWaitTimeUpdateTime(updateTime)
                            }
                        }
                        // Without a preferred language the device language is asked for.
                        apiManager.getWaitTimes(menu.id, language ?: Locale.getDefault().language, apiCallback)

                    } else {
                        // Update waiting time
                        val currentTime = System.currentTimeMillis()
                        val updateTime = currentTime + 30.coerceAtLeast(waitTime) * 1000L
                        localRepository.callRepository.setWaitTimeUpdateTime(updateTime)
                    }

                    // The call is connected right after the request is sent, without waiting for
                    // the wait-time response.
                    Logger.v("start instant call")
                    connectWithRecording(menu.id, null)
                }
            } else {
                // When no call can start yet, the view waits for the VoIP checks to finish.
                view.registerVoipCallback()
            }
        }
    }

    /**
     * An inactive view returns early; the async company callbacks below do not check isActive
     * again.
     */
    private fun handlePstnCall(pstnCallChannel: PstnCallChannel) {
        if (!view.isActive) {
            return
        }

        Logger.d("PSTN call selected")
        // Read from the cached company before any lookup, so the callbacks below use this value
        // and not the fresh company's.
        val preventDirectPstnCall = company?.isPreventDirectPstnCall ?: false
        // When the channel has no number, the company is fetched again and its phone number is
        // used; an empty number or a failed lookup falls back to
        // configuration.fallbackPhoneNumber.
        if (pstnCallChannel.phoneNumber.isNullOrEmpty()) {
            val requestValues = GetCompany.RequestValues(false, 0)
            useCaseHandler.execute(getCompany, requestValues, object : UseCase.UseCaseCallback<GetCompany.ResponseValue> {
                override fun onSuccess(response: GetCompany.ResponseValue) {
                    val freshCompany = response.company
                    if (freshCompany.phoneNumber.isNotEmpty()) {
                        view.showPhoneInput(freshCompany.phoneNumber, preventDirectPstnCall, pstnCallChannel.deflectionReason)
                    } else {
                        // Fallback number in case the company has no phone number
                        view.showPhoneInput(configuration.fallbackPhoneNumber, preventDirectPstnCall, pstnCallChannel.deflectionReason)
                    }
                }

                override fun onError() {
                    // Fallback number in case it fails fetching the company number
                    view.showPhoneInput(configuration.fallbackPhoneNumber, preventDirectPstnCall, pstnCallChannel.deflectionReason)
                }
            })

        } else {
            view.showPhoneInput(pstnCallChannel.phoneNumber!!, preventDirectPstnCall, pstnCallChannel.deflectionReason)
        }
    }

    /**
     * Requires at least one enabled channel, because channels[0] throws on an empty list; only the
     * first enabled channel is routed.
     */
    internal fun routeToChannel(menu: Menu) {
        val channels = menu.channels.computeEnabledChannels(company)
        val channel = channels[0]

        // With single-channel display on, the activity is restarted instead of opening the
        // channel.
        if (configuration.showSingleChannelEnabled) {
            if (view.isActive) {
                view.restartActivity()
            }
        } else {
            // Settings are applied to SmartActionManager before any branch runs, so they stay in
            // effect whichever channel is chosen.
            val setting = menu.sdkMenuSetting.getPreSessionSmartActionSetting()
            if (setting != null) {
                SmartActionManager.applyPreSessionSettings(setting)
                SmartActionManager.updateEnabledTypes(setting)
                SmartActionManager.pendingPhotoRequest = setting.photoRequest

                // Check if smart action is active.
                smartActionActive = setting.isEnabledFor(menu, channel)
            }

            // Recording option of the current menu
            currentMenu?.let {
                // Reads currentMenu rather than the menu parameter, and a null option keeps the
                // earlier recordAskUser.
                it.recordingOption?.let { opt ->
                    recordAskUser = if (opt.isEmpty()) {
                        false
                    } else "record_ask_user" == opt
                }
            }

            if (channel is InstantCallChannel) {
                if (view.isActive) {
                    // A missing permission stops routing only when a module named "twilio_call" is
                    // present; otherwise the quality check below still runs.
                    if (!view.isPermissionGranted()) {
                        for (module in EntryPointFactory.provideEntryPoints(UjetModule::class.java)) {
                            if ("twilio_call" == module.moduleName) {
                                view.requestMicPermission()
                                return
                            }
                        }
                    }

                    // Check the network quality against the fallback sensitivity
                    if (!view.checkVoipAvailability(numberSensitivity)) {
                        if (voipFallbackEnabled) {
                            // substituteWithVoip changes and may extend the list it is given, here
                            // a freshly computed one.
                            substituteWithVoip(menu.channels.computeEnabledChannels(company))
                        } else {
                            view.showConnectivityError()
                        }

                    } else {
                        startInstantCall(menu)
                    }
                }

            } else if (channel is VoicemailChannel) {
                // The channel's voicemailReason becomes the recording option, so a null reason
                // leads to the recordAskUser decision in connectWithRecording.
                val nextMenuId = menu.id
                val voicemailReason = channel.voicemailReason

                if (view.isActive) {
                    if (view.canUseVoip()) {
                        connectWithRecording(nextMenuId, voicemailReason)
                    } else {
                        view.registerVoipCallback()
                    }
                }

            } else if (channel is ChatChannel) {
                if (view.isActive) {
                    // With Smart Action running, show the smart actions before the chat.
                    if (smartActionActive) {
                        view.showPsa(ChannelType.ChannelChat, menu.id)
                    } else {
                        view.startChatService(menu.id)
                    }
                }

            } else if (channel is EmailChannel) {
                if (view.isActive) {
                    val email = channel.email
                    // A null or empty address finishes the view without showing anything.
                    if (email.isNullOrEmpty()) {
                        view.finish()
                        return
                    }

                    // Stays null when the channel has no deflection type, and each email call
                    // below receives that null.
                    var deflectionTypeString: String? = null
                    channel.deflectionType?.let {
                        deflectionTypeString = it.toString()
                    }

                    // Start Enhanced Email
                    if (enhancedEmailSupport) {
                        if (smartActionActive) {
                            view.showPsaFragment(email, deflectionTypeString)
                        } else {
                            Logger.v("start enhanced email support")
                            view.showEmailDeflection(email, deflectionTypeString)
                        }
                        return
                    }

                    // The menu path goes with the email; if it cannot be fetched, the menu name is
                    // used instead.
                    if (view.hasEmailClient()) {
                        val requestValues = GetMenuPath.RequestValues(menu.id, ujetContext.menuKey)
                        useCaseHandler.execute(getMenuPath, requestValues, object : UseCase.UseCaseCallback<GetMenuPath.ResponseValue> {
                            override fun onSuccess(response: GetMenuPath.ResponseValue) {
                                view.sendEmail(email, response.menuPath, deflectionTypeString)
                            }

                            override fun onError() {
                                // Without the menu path, use the menu name instead
                                view.sendEmail(email, menu.name, deflectionTypeString)
                            }
                        })
                    } else {
                        // WebView is not available for the device, show error screen.
                        view.showNoEmailClientError()
                    }
                }

            } else if (channel is PstnCallChannel) {
                handlePstnCall(channel)

            } else if (channel is ScheduledCallChannel) {
                val deflectionType = channel.scheduleDeflectionType
                if (view.isActive) {
                    if (view.canUseVoip()) {
                        // Computed from the enabled channel count, so one enabled channel gives
                        // true and two give false.
                        val isOnlyChannel = menu.channels.computeEnabledChannels(company).size == 1
                                && !configuration.showSingleChannelEnabled
                        view.showScheduleCall(isOnlyChannel, deflectionType)
                    } else {
                        view.registerVoipCallback()
                    }
                }

            } else if (channel is ExternalDeflectionLinks) {
                // Only the first link is used. A null or empty list does nothing, and a disabled
                // link or one without a URL restarts the activity.
                val externalDeflectionLinks = channel.linksList
                if (!externalDeflectionLinks.isNullOrEmpty()) {
                    externalDeflectionLinks[0].let {
                        if (view.isActive) {
                            if (it.enabled && !it.url.isNullOrEmpty()) {
                                view.openExternalUrl(it.url!!, it.deflectionType)
                            } else {
                                view.restartActivity()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Disables the instant call channel and enables a PSTN channel in its place, creating and
     * appending one built from the instant call channel if none exists, then starts the PSTN flow.
     * If several channels share a type, the last one in the list is used. Without an instant call
     * channel nothing changes.
     */
    internal fun substituteWithVoip(channels: ArrayList<Channel>) {
        var instantCallChannel: InstantCallChannel? = null
        var pstnCallChannel: PstnCallChannel? = null

        // fetch channels
        for (channel in channels) {
            if (channel is InstantCallChannel) {
                instantCallChannel = channel
            }
            if (channel is PstnCallChannel) {
                pstnCallChannel = channel
            }
        }

        if (instantCallChannel == null) {
            // Nothing to replace
            return
        }

        instantCallChannel.setEnabled(false)
        if (pstnCallChannel == null) {
            // Create a brand new pstn, instant call for replacement
            pstnCallChannel = PstnCallChannel(instantCallChannel)
            channels.add(pstnCallChannel)
        } else {
            pstnCallChannel.setEnabled(true)
        }

        // Make a PSTN call
        Logger.d("VoIP call is substituted because of bad network")
        handlePstnCall(pstnCallChannel)
    }

    companion object {
        /**
         * Used as the threshold whenever VoIP fallback is disabled.
         */
        private const val DEFAULT_NUMBER_SENSITIVITY = 0.85
        /**
         * Passed as the recording option for temporary redirects so that no confirmation is asked.
         */
        private const val RECORDING_OPTION_TEMPORARY_REDIRECTION = "temporary_redirection"
    }
}
