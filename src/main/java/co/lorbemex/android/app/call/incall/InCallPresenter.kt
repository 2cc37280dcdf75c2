/*
 * Drives the in-call screen from call lifecycle events, turning each callback into view updates
 * that are mostly skipped while the view is inactive. Shared mutable fields hold the deflection
 * timer, the chosen deflection type and target, menu flags and the stored call state, and the
 * helper callbacks in this package write to these fields as use cases and HTTP requests complete.
 * startPresenter sets up session notification and menu loading, and updateDeflectionState starts
 * or stops a repeating deflection timer. selectDeflection records a choice that handleCallEnd
 * later acts on.
 */
package co.lorbemex.android.app.call.incall

import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.FragmentManager
import co.lorbemex.android.UjetEventListener
import co.lorbemex.android.UjetEventType
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.TaskCallbackWrapper
import co.lorbemex.android.app.call.CallListener
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.UseCaseHandler2
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.menu.usecase.GetMenuPath
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.common.util.EventNotificationDataHelper
import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.call.InCallState
import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.data.model.CallDeflectionType
import co.lorbemex.android.data.model.Escalation
import co.lorbemex.android.data.model.VirtualAgentSettings
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification
import java.net.HttpURLConnection
import java.util.Timer

internal class InCallPresenter constructor(
        val ujetContext: UjetContext,
        val biometricsVerification: BiometricsVerification,
        val localRepository: LocalRepository,
        val view: InCallContract.View,
        val apiManager: ApiManager,
        val callServiceInteractor: CallServiceInteractor,
        val useCaseHandler: UseCaseHandler,
        val getCompany: GetCompany,
        val getMenuPath: GetMenuPath,
        val getMenus: GetMenus,
        val getSelectedMenu: GetSelectedMenu
) : InCallContract.Presenter, CallListener {

    /**
     * Non-null only while a deflection task is scheduled; updateDeflectionState creates a timer
     * only when this is null, so at most one timer is held here.
     */
    var deflectionTimer: Timer? = null
    /**
     * Set by selectDeflection and used both as the menu path request key and in the voicemail
     * message.
     */
    var voicemailId = 0
    /**
     * Null means no deflection was chosen; handleCallEnd branches on it and resets it for some
     * types.
     */
    var deflectionType: CallDeflectionType? = null
    var deflectionTarget: String? = null
    var rootMenuIsLeaf = false
    /**
     * Set to true by the selected-menu callbacks, which stops later transfers and presenter starts
     * from loading the menu again.
     */
    var selectedMenuLoaded = false
    var singleChannelMenu = false
    var emailOnly = false
    var inCallState: InCallState? = null
    var virtualAgentSettings: VirtualAgentSettings? = null

    @Synchronized
    fun cancelDeflectionTimer() {
        // Cancelling and then clearing the field lets updateDeflectionState schedule a fresh timer
        // later; with no timer this does nothing.
        deflectionTimer?.cancel()
        deflectionTimer = null
    }

    fun startEmailDeflection() {
        // With email only, the co-browse view is shown instead of loading company and menu path
        // data and cancelling the call.
        if (emailOnly) {
            view.showCoBrowse()
        } else {
            val getCompanyRequestValues = GetCompany.RequestValues(false)
            val getMenuPathRequestValues = GetMenuPath.RequestValues(voicemailId, ujetContext.menuKey)
            // The lambda receives both responses and their cached flags, and only then is
            // sendEmailDeflection called.
            UseCaseHandler2(useCaseHandler).execute(getCompany, getCompanyRequestValues,
                    getMenuPath, getMenuPathRequestValues,
                    { companyResponseValue, companyIsCached, menuPathResponse, menuPathIsCached ->
                        sendEmailDeflection(companyResponseValue, companyIsCached, menuPathResponse, menuPathIsCached)
                    })
        }
    }

    override val fragmentHost: FragmentManager
        get() = view.getFragmentManager2()

    override val coBrowseUi: CoBrowseUI
        get() = view.getCoBrowseUI()

    override fun onCallTransferred(call: Call) {
        // For agent transfers
        updateDeflectionState(call)

        // ShowConnectingMessageCallback sets selectedMenuLoaded, so only the first transfer loads
        // the menu.
        if (!selectedMenuLoaded) {
            useCaseHandler.execute(getSelectedMenu, GetSelectedMenu.RequestValues(ujetContext.menuKey),
                    ShowConnectingMessageCallback(this))
        }

        if (view.isActive) {
            view.setCameraEnabled(false)
            view.setRecording(true)
            view.showConnected()
            // A null call state counts as not on hold and hold disabled.
            view.setHoldState(inCallState?.isOnHold ?: false)
            view.setHoldEnabled(inCallState?.isHoldEnabled ?: false)
            view.showCallEnded()
            view.showRecordingDialog()
        }

        // Runs even when the view is inactive.
        updateCallControls(call)
    }

    override fun onCallVideoStarted(call: Call) {
        if (view.isActive) {
            view.showReconnecting()
        }
    }

    override fun onCallAgentAssigned(call: Call, agent: Agent) {
        val list = call.participants

        // With no participant list the timer is stopped outright.
        if (list == null) {
            cancelDeflectionTimer()
        } else {
            // An agent whose status is anything but "finished" counts as still on the call; an
            // empty list gives false, so the deflection check runs.
            val hasAlive = list.any { it.isAgent && "finished" != it.status }

            if (hasAlive) {
                cancelDeflectionTimer()
            } else {
                updateDeflectionState(call)
            }
        }

        if (view.isActive) {
            val connectedTime = inCallState?.callStartTime ?: 0L
            // The start time is clamped to the current elapsed realtime: a null state gives 0,
            // which stays 0, and a later time is cut down to now.
            view.updateDuration(connectedTime.coerceAtMost(SystemClock.elapsedRealtime()))
        }

        updateAgentAvatars(call)

        if (view.isActive) {
            view.setSpeakerOn(inCallState?.speakerOn == true)
            view.hideKeyboard()
            view.showRecordingDialog()
        }

        updateCallControls(call)
    }

    override fun onVirtualAgentStarted(vaSettings: VirtualAgentSettings?, call: Call) {
        // Stored first because updateVirtualAgentControls reads it.
        virtualAgentSettings = vaSettings
        updateVirtualAgentControls(call)
        view.showCallEnded()
    }

    override fun onMessageReceived(message: String?) {
        // Null and empty messages are ignored.
        if (message?.isNotEmpty() == true && view.isActive) {
            view.showSubtitle(message)
        }
    }

    override fun onCallDropped(call: Call) {
        if (view.isActive) {
            view.showReconnecting()
            // The rating is sent only while the view is active.
            callServiceInteractor.sendRating()
        }
    }

    fun updateDeflectionState(call: Call) {
        val callId = call.id
        // The escalation status is fetched on every call to this method, whether or not a timer is
        // started.
        val request = HttpRequest.Builder(apiManager.domain, "calls/{call_id}/escalations", HttpMethod.Get)
                .addPathParam("call_id", callId)
                .build()

        apiManager.runner.enqueue(request, Array<Escalation>::class.java,
                TaskCallbackWrapper(CheckCallEscalationStatusCallback(this, callId)))

        if (call.isLiveCall) {
            val value = call.announcementInterval

            // A non-positive interval falls back to 120 seconds; an interval of 30 gives a first
            // run after 30000 ms, after which the task repeats every 1000 ms.
            val interval = if (value > 0) value else 120
            val sendPeriod = interval * 1000

            val startTimeSeconds = call.startTime

            // No second timer is started while one exists, and a state that disables deflection
            // blocks it; a null state allows it.
            if (deflectionTimer == null && (inCallState == null || !inCallState!!.isDeflectionDisabled)) {
                val timer = Timer()
                deflectionTimer = timer
                timer.schedule(DeflectionTimerTask(this,
                        callId,
                        startTimeSeconds),
                        sendPeriod.toLong(),
                        1000)
            }
        } else {
            // Calls that are not live stop any running timer.
            cancelDeflectionTimer()
        }
    }

    fun updateVirtualAgentControls(call: Call) {
        // Audio is muted for the virtual agent only when its settings are enabled and either the
        // call status or the stored state says it is connected; otherwise the user's own choice shows.
        val vaConnected = virtualAgentSettings?.isEnabled == true
                && (CallStatus.VaConnected == call.callStatus || inCallState?.isVirtualAgentConnected == true)
        view.setMuted(vaConnected || inCallState?.muted == true)
        // The speaker control is off only while the stored state says the virtual agent is
        // connected. A null state counts as not connected.
        view.setVideoMuted(inCallState?.isVirtualAgentConnected == true)
    }

    fun updateCallControls(call: Call) {
        updateVirtualAgentControls(call)
        // Video is enabled only when the call supports it and its status is Connected.
        view.setVideoEnabled(call.isVideoSupported && CallStatus.Connected == call.callStatus)
        view.showCallEnded()
    }

    override fun onCallHeld(call: Call) {
        // A held call stops deflection.
        cancelDeflectionTimer()

        if (view.isActive) {
            view.showConnected()
            view.hideKeyboard()
            view.showRecordingDialog()
        }

        updateCallControls(call)
    }

    override fun onCallEscalating(call: Call) {
        // Not gated on view activity, unlike most handlers here.
        updateDeflectionState(call)
        view.showScreenShare()
        view.setVideoMuted(false)
    }

    override fun onBackPressed() {
        view.showBiometricsVerification(biometricsVerification)
    }

    override fun onCallRinging(voicemail: Call) {
        view.showRecordingDialog()
        view.setAudioRecording(true)

        if (view.isActive) {
            val interval = inCallState?.callStartTime ?: 0L
            // Clamped the same way as in onCallAgentAssigned.
            val jitteredInterval = interval.coerceAtMost(SystemClock.elapsedRealtime())
            view.updateDuration(jitteredInterval)
        }

        view.showCallEnded()
    }

    override fun onCallMissed(call: Call) {
        cancelDeflectionTimer()

        if (view.isActive) {
            view.showConnected()
            view.hideKeyboard()
            view.showRecordingDialog()
        }
    }

    override fun onCallStarted(voicemail: Call) {
        view.finish()
    }

    override fun onTextEntered(message: String) {
        if (view.isActive) {
            view.showSubtitle(message)
            view.showReconnecting()
            // The timer is cancelled before the view finishes.
            cancelDeflectionTimer()
            view.finish()
        }
    }

    override fun onVideoToggled() {
        view.finish()
    }

    override fun onRatingChanged(rating: Int) {
        view.showMessage(rating, null)
        view.dismissDialogs()
    }

    override val callView: View?
        get() = view.getContentView()

    override fun onMute() {
        if (view.isActive) {
            view.hideLoading()
        }
    }

    override fun onHangUp() {
        if (view.isActive) {
            view.showHoldState()
        }
    }

    override fun setMuted(mute: Boolean) {
        view.setHoldEnabled(mute)
    }

    override fun setSpeakerOn(speaker: Boolean) {
        view.setHoldState(speaker)
    }

    override fun onCallConnected(call: Call) {
        if (view.isActive) {
            view.showReconnecting()
        }
    }

    override fun onVoicemailConnecting(voicemail: Call) {
        view.showRecordingDialog()
    }

    override fun onCallRecordStopped(call: Call) {
        // Avatars are refreshed before the participant check, even when the method returns early.
        updateAgentAvatars(call)

        val list = call.participants

        // With no participant list nothing more happens, unlike onCallAgentAssigned, which stops
        // the timer in that case.
        if (list != null) {
            // An agent still on the call keeps the deflection state as it is
            val hasAlive = list.any { it.isAgent && "finished" != it.status }

            if (hasAlive) {
                return
            }

            updateDeflectionState(call)
        }
    }

    override fun onCallAgentRemoved(call: Call, agent: Agent) {
        updateAgentAvatars(call)
        // Removing an agent always stops the deflection timer.
        cancelDeflectionTimer()
    }

    override fun onCallResumed(call: Call) {
        if (view.isActive) {
            view.showConnected()
            view.hideKeyboard()
            view.showRecordingDialog()
        }
    }

    override fun onRecordStarted() {
        // The timer is stopped before handleCallEnd decides what the end screen shows.
        cancelDeflectionTimer()
        handleCallEnd()
    }

    fun startPresenter() {
        Logger.i("Start call presenter")
        // Marks the session as resumed under the id "call"; the SessionResumed event goes out only
        // if the session is already active and a listener is registered.
        Injection.provideUjetEventNotificationManager().apply {
            isSessionResumed = true
            sessionId = "call"
            if (isSessionActive) {
                val ujetEventListener: UjetEventListener? = UjetInternal.ujetEventListener
                if (ujetEventListener != null) {
                    val type = UjetEventType.SessionResumed
                    ujetEventListener.onEvent(type, EventNotificationDataHelper.createEventData(type, "call"))
                }
            }
        }

        // The company result goes to EmailEnhancementFeatureAvailabilityCallback and the root
        // menus to CachedRootMenusCallback.
        useCaseHandler.execute(getCompany, GetCompany.RequestValues(true, 0),
                EmailEnhancementFeatureAvailabilityCallback(this))

        val getMenusRequestValues = GetMenus.RequestValues(false, ujetContext.menuKey, true)
        useCaseHandler.executeImmediate(getMenus, getMenusRequestValues,
                CachedRootMenusCallback(this))

        // With an agent or virtual agent already connected, avatars come from the stored state and
        // the selected menu is read through the cached callback; otherwise
        // ShowConnectingMessageCallback handles the lookup.
        if (inCallState?.isAgentConnected == true || inCallState?.isVirtualAgentConnected == true) {
            updateAgentAvatars(null)
            if (!selectedMenuLoaded) {
                useCaseHandler.executeImmediate(getSelectedMenu, GetSelectedMenu.RequestValues(ujetContext.menuKey),
                        CachedSelectedMenuCallback(this))
            }
        } else {
            useCaseHandler.execute(getSelectedMenu, GetSelectedMenu.RequestValues(ujetContext.menuKey),
                    ShowConnectingMessageCallback(this))
        }
    }

    override fun onMenuSelected(menuId: Int) {
        view.showCallStatus(menuId)
    }

    fun updateAgentAvatars(updatedCall: Call?) {
        // A null state gives an empty list.
        val agent = inCallState?.agents ?: arrayListOf()

        // With no stored agents and no agent on the call, the callback screen is shown and nothing
        // else runs.
        if (agent.isEmpty() && updatedCall?.agent == null) {
            // Show callback screen
            view.showCallbackScreen()
            return
        }

        val names = arrayListOf<Pair<String?, String?>>()

        // Null entries in the stored list are skipped.
        for (agentIt in agent) {
            agentIt?.let {
                names.add(Pair(it.displayName, it.avatarUrl))
            }
        }

        updatedCall?.agent?.takeIf { callAgent -> agent.none { it?.id == callAgent.id } }?.let {
            // The call's own agent is added after the stored agents, unless it is one of them.
            names.add(Pair(it.displayName, it.avatarUrl))
        }

        // Name and avatar prefer the call's assigned agent, then its agent, then the first
        // collected entry.
        val name = updatedCall?.assignedAgent?.displayName 
            ?: updatedCall?.agent?.displayName 
            ?: names.getOrNull(0)?.first
        val url= updatedCall?.assignedAgent?.avatarUrl 
            ?: updatedCall?.agent?.avatarUrl
            ?: names.getOrNull(0)?.second

        // With stored agent id 5 and call agent id 7, names holds two entries and the title reads
        // "X & Y" from both display names; three or more show only the chosen name. Zero entries
        // occur, for example, when the stored list holds only nulls and the call has no agent.
        when (names.size) {
            0 -> view.showCallbackScreen()
            1 -> {
                name?.let { view.showTransferTarget(it) }
                url?.let { view.showTitle(it) }
            }
            2 -> {
                val name0 = names[0].first
                val name1 = names[1].first
                view.showTransferTarget("$name0 & $name1")

                url?.let { view.showTitle(it) }
            }
            else -> {
                name?.let { view.showTransferTarget(it) }
            }
        }

        // Runs on every path past the early return.
        view.showCallEnded()
    }

    fun selectDeflection(voicemailId: Int, type: CallDeflectionType, deflectionTarget: String?) {
        Logger.d("Long wait deflection is selected: %s", type.name)
        // Stored even for types that then return early.
        this.voicemailId = voicemailId
        // Only the four listed types are recorded, and only VOICEMAIL and PHONE keep the target;
        // any other type returns without cancelling the call.
        when (type) {
            CallDeflectionType.SCHEDULED_CALL -> {
                this.deflectionType = type
            }
            CallDeflectionType.EMAIL -> {
                this.deflectionType = type
            }
            CallDeflectionType.VOICEMAIL, CallDeflectionType.PHONE -> {
                this.deflectionType = type
                this.deflectionTarget = deflectionTarget
            }
            else -> return
        }

        // EMAIL, for example, gives the reason "deflection to EMAIL".
        val reason = String.format("deflection to %s", type.name)
        callServiceInteractor.cancelCall(reason)
    }

    override fun onErrorReported(failureReason: String, statusCode: Int, helpText: String?) {
        if (view.isActive) {
            Logger.w("Call failure. Reason: %s", failureReason)

            // A 409 with help text shows that text and leaves the call running; any other failure
            // shows loading and cancels the call unless the reason is empty.
            if (statusCode == HttpURLConnection.HTTP_CONFLICT
                    && !helpText.isNullOrEmpty()) {
                view.showHelpText(helpText)
            } else {
                view.showLoading()
                if (!TextUtils.isEmpty(failureReason)) {
                    callServiceInteractor.cancelCall(failureReason)
                }
            }
        }
    }

    fun handleCallEnd() {
        if (view.isActive) {
            // The rating path is taken only when the stored rate-possible flag is set and no
            // deflection was chosen; otherwise the stored deflection type picks the branch.
            if (localRepository.getRateRepository().preferences.getBoolean("co.lorbemex.android.rate.possible", false) &&
                    deflectionType == null) {
                val communication = localRepository.getRateRepository().communication
                // A communication marked skipRating clears the rate flag and the stored
                // communication, so rating is not offered.
                if (communication != null && communication.skipRating == true) {
                    localRepository.getRateRepository().setRatePossible(false)
                    localRepository.getRateRepository().clearCommunication()
                    view.hideSmartAction()
                } else if (localRepository.getRateRepository().isRatingEnabled()) {
                    view.showAudioRoute()
                } else if (!view.isKeyboardVisible()) {
                    view.finish()
                }
            } else if (deflectionType === CallDeflectionType.SCHEDULED_CALL) {
                view.showCallConnecting()
                this.deflectionType = null
            } else if (deflectionType === CallDeflectionType.VOICEMAIL) {
                // The type is reset only when a target exists.
                deflectionTarget?.let {
                    view.showErrorMessage(voicemailId, it)
                    this.deflectionType = null
                }
            } else if (deflectionType === CallDeflectionType.PHONE) {
                // PHONE keeps the type set after showing the target, so a later call here takes
                // this branch again.
                deflectionTarget?.let {
                    view.showCallerName(it)
                }
            } else if (deflectionType === CallDeflectionType.EMAIL) {
                // The type is cleared right after the email flow starts; its results arrive later
                // through sendEmailDeflection.
                startEmailDeflection()
                deflectionType = null
            } else {
                if (!view.isKeyboardVisible()) {
                    view.finish()
                }
            }
        }
    }

    private fun sendEmailDeflection(companyResponseValue: GetCompany.ResponseValue,
                                    companyIsCached: Boolean,
                                    menuPathResponse: GetMenuPath.ResponseValue,
                                    menuPathIsCached: Boolean) {
        // The call is cancelled before the view check, so this happens even while the view is
        // inactive.
        callServiceInteractor.cancelCall("deflection to email")
        val company = companyResponseValue.company
        val menuPathResponseValue = menuPathResponse.menuPath
        if (view.isActive) {
            view.showTransferFailed(company.supportEmail, menuPathResponseValue!!)
        }
    }
}
