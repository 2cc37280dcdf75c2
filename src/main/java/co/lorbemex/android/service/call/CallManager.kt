package co.lorbemex.android.service.call

import android.content.Context
import android.text.TextUtils
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.TaskCallbackWrapper
import co.lorbemex.android.api.request.CallUpdateRequest
import co.lorbemex.android.api.request.EscalationRequest
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.common.util.ApiRequestUtil
import co.lorbemex.android.common.util.PreferredChannelUtil
import co.lorbemex.android.common.util.RecordingPermissionUtils
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.data.constant.CallFailReason
import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.data.model.Escalation
import co.lorbemex.android.data.model.VirtualAgentSettings
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportFactory
import co.lorbemex.android.smartaction.manager.SmartActionManager
import java.util.Locale

/**
 * Tracks one ongoing call plus at most one pending switch. A pending switch is either a call id
 * being validated (pendingCallId) or a menu to create a call from (pendingMenuId). A value of 0 in
 * either field means nothing is pending.
 */
internal class CallManager(
    val apiManager: ApiManager,
    val callFactory: CallFactory
) {

    interface CallStatusListener {
        fun onCallReady()
        fun onMenuSelected(menuId: Int)
        fun onCallUpdated(call: Call)
        fun onCallEnded(call: Call?, reason: CallFailReason?, message: String?)
        fun onCallFailed(error: String, status: Int, extra: String?)
        fun onVirtualAgentSettings(vas: VirtualAgentSettings, call: Call)
        fun onCallCleared()
        fun onCallRefreshed(call: Call)
        fun onAskRecordingPermission(menuId: Int)
        fun onNoChannelAvailable()
        fun onError()
    }

    var listener: CallStatusListener? = null

    /** The ongoing call **/
    var currentCall: Call? = null

    /** id of the call being validated **/
    var pendingCallId: Int = 0

    /** id for the menu to create a pending call **/
    var pendingMenuId = 0

    /** voicemail text for the pending call, empty for a regular call **/
    var pendingVoicemail: String? = null

    var retryCount = 0

    /** flag to indicate the ongoing call is being polled **/
    var polling = false

    /** flag to indicate the ongoing call is being finished **/
    var finishing = false

    /** flag to indicate there's a pending poll to the ongoing call **/
    var pollDeferred = false

    /**
     * Finish the ongoing call
     *
     * @param finishReason The call fail reason
     * @param message The reason message, nullable
     * @param requestBeforeValidation The request to run once the call is finished
     */
    fun finishCurrentCall(
        finishReason: CallFailReason?,
        message: String?,
        requestBeforeValidation: Runnable?
    ) {
        // Already finished?
        val call = currentCall
        // With no live call there is nothing to update on the server, so the follow-up runs at
        // once. A queued createCall or a call switch still proceeds.
        if (call == null || call.isEnded) {
            requestBeforeValidation?.run()
            return
        }

        val callId: Int? = call.id
        Logger.d("Finish the ongoing call %d", callId)

        // Can not finish a call that does not have status.
        val status: CallStatus? = call.callStatus
        // When the call has no status, no update is sent and the call is not marked finished here.
        status?.let {
            updateCallStatus(
                finishReason,
                message,
                call.id,
                status,
                TaskCallbackWrapper(object : TaskCallback<Call> {
                    override fun onTaskSuccess(result: Call) {
                        finishing = false
                        requestBeforeValidation?.run()
                    }

                    override fun onTaskFailure() {
                        finishing = false
                        requestBeforeValidation?.run()
                    }
                }))

            // Runs right after the update request is sent, without waiting for its response.
            // currentCall is cleared before requestBeforeValidation runs in the callback.
            currentCall?.let {  onCallFinished(it, finishReason, message) }
        }
    }

    /**
     * Finish whatever call is ongoing, for example when the call service goes away
     */
    fun finish() {
        finishCurrentCall(null, null, null)
    }

    fun updateCallStatus(
        finishReason: CallFailReason?, message: String?,
        callId: Int, status: CallStatus,
        callback: ApiCallback<Call>) {
        // Branch order matters: a Queued/Assigned call is always failed as EndUserAbandoned, and a
        // Connected/VaConnected call is always Finished, whatever finishReason is given.
        // finishReason is only applied to the remaining statuses.
        if (status == CallStatus.Queued || status == CallStatus.Assigned) {
            // Cancel the call not being served yet
            apiManager.updateCall(
                callId, CallUpdateRequest(
                    CallStatus.Failed, CallFailReason.EndUserAbandoned, message
                ), callback
            )
        } else if (status == CallStatus.Connected || status == CallStatus.VaConnected) {
            // Finish the call being served
            apiManager.updateCall(
                callId, CallUpdateRequest(
                    CallStatus.Finished, null, null),
                callback
            )
        } else if (finishReason != null) {
            // Update call with a given finish reason
            apiManager.updateCall(
                callId, CallUpdateRequest(
                    CallStatus.Failed, finishReason, message
                ), callback
            )
        } else if (status == CallStatus.Scheduled) {
            // A Scheduled call with no reason is failed as canceled by the user rather than
            // finished.
            apiManager.updateCall(
                callId, CallUpdateRequest(
                    CallStatus.Failed, CallFailReason.EndUserCanceled, null
                ), callback
            )
        } else {
            apiManager.updateCall(
                callId, CallUpdateRequest(
                    CallStatus.Finished, null, null
                ), callback
            )
        }
    }

    /**
     * The call is finished
     *
     * @param finishedCall The finished call
     * @param finishReason The reason to finish a call
     * @param message The reason message, nullable
     */
    fun onCallFinished(
        finishedCall: Call, finishReason: CallFailReason?,
        message: String?
    ) {
        // Each branch logs either the next pending call or the final outcome. It does not change
        // state.
        if (pendingCallId > 0) {
            Logger.d(
                "Call %d finished, next call %d",
                finishedCall.id, pendingCallId
            )
        } else if (pendingMenuId > 0) {
            Logger.d(
                "Call %d finished, creating next call with menu %d, voicemail %s",
                finishedCall.id, pendingMenuId, pendingVoicemail
            )
        } else {
            Logger.d(
                "Call %d finished as %s", finishedCall.id,
                finishedCall.callStatus?.str,
                finishedCall.failReason
            )
        }

        // Stop polling the service
        polling = false
        // While a next call is pending, onCallEnded is suppressed so the listener does not treat
        // the switch as the end of the session. The pending call's own update follows instead.
        if (pendingCallId == 0 && pendingMenuId == 0) {
            listener?.onCallEnded(currentCall, finishReason, message)
        }

        currentCall = null
    }

    /**
     * Set the call to finished if it is the ongoing call
     *
     * @param endedCall The ended call
     */
    fun endCallIfCurrent(endedCall: Call) {
        // Matches on id only. The reason comes from the current call's failReason, not from
        // endedCall.
        if (currentCall != null &&
            currentCall!!.id == endedCall.id) {
            onCallFinished(
                endedCall,
                CallFailReason.from(currentCall!!.failReason),
                null
            )
        }
    }

    /** Load Company and Menu model **/
    fun loadCompanyAndMenus(context: Context) {
        // Written by the company callback and read in the menus callback. Menus are requested only
        // once the company has answered; without a company they are loaded all the same.
        var cachedCompany: Company? = null
        val loadMenus = {
        ApiRequestUtil.getMenus(context,
            { menusResponse ->
                if (menusResponse.hasMenus) {
                    // Select the first menu
                    val menu = menusResponse.menus[0]
                    val channel = PreferredChannelUtil.getPreferredChannel(
                        menu.channels.computeEnabledChannels(cachedCompany),
                        Injection.provideUjetContext(context).preferredChannel
                    )
                    // Saved before the channel check, so the menu is stored even when
                    // onNoChannelAvailable follows.
                    ApiRequestUtil.saveSelectedMenu(context, menu)

                    if (channel != null) {
                        val pse = menu.sdkMenuSetting.preSessionSmartActionSetting
                        // With an enabled pre-session smart action, call creation is handed to the
                        // listener via onMenuSelected instead of starting here.
                        if (pse != null && pse.isEnabledFor(menu, channel)) {
                            SmartActionManager.applyPreSessionSettings(pse)
                            SmartActionManager.updateEnabledTypes(pse)
                            SmartActionManager.pendingPhotoRequest = pse.photoRequest
                            SmartActionManager.communicationType = CommunicationType.IncomingCall

                            listener?.onMenuSelected(menu.id)
                        } else {
                            // No PSA setting or is disabled
                            if (!menu.recordingOption.isNullOrEmpty()
                                && menu.recordingOption == "record_ask_user"
                            ) {
                                // Call creation is deferred until the listener has asked the user
                                // about recording.
                                listener?.onAskRecordingPermission(menu.id)
                            } else {
                                val permissionState =
                                    RecordingPermissionUtils.loadRecordingStatus(context)

                                createCall(menu.id, null, permissionState)
                            }
                        }
                    } else {
                        listener?.onNoChannelAvailable()
                    }
                }
            }
        ) { listener?.onError() }
        }
        ApiRequestUtil.getCompanyForceUpdated(
            context,
            { companyResponse ->
                cachedCompany = companyResponse.company
                loadMenus()
            },
            { loadMenus() }
        )
    }

    /**
     * Create a call with the given menu
     *
     * @param menuId The menu id to create a call
     * @param voicemail The voicemail text, nullable
     */
    fun createCall(menuId: Int, voicemail: String?, recordingPermission: String) {
        if (menuId == 0) {
            listener?.onCallFailed("No menu id to create a call", 0, null)
            return
        }

        // Check duplicated request
        if (pendingMenuId == menuId && TextUtils.isEmpty(pendingVoicemail) == TextUtils.isEmpty(
                voicemail
            )
        ) {
            Logger.e("Already creating a call with menu: %d, voicemail: %s", menuId, voicemail)
            return
        }

        if (TextUtils.isEmpty(voicemail)) {
            Logger.d("Create a call with menu id: %d", menuId)
        } else {
            Logger.d("Create a voicemail with menu id: %d, voicemail: %s", menuId, voicemail)
        }

        // Set before starting, so startCreateCall can tell whether this request is still the
        // latest one when it finally runs.
        pendingMenuId = menuId
        pendingVoicemail = voicemail
        // Wrap a runnable
        val startCreate: Runnable = Runnable {
            startCreateCall(this, menuId, voicemail, recordingPermission)
        }

        if (currentCall == null) {
            startCreate.run()
        } else {
            // The ongoing call is finished first. Creation then runs from the update callback,
            // after the server responds, whether that response is success or error.
            finishCurrentCall(null, null, startCreate)
        }
    }

    /** Ask the server to escalate the ongoing call to an agent, then refresh it **/
    fun escalateCall() {
        val call = currentCall ?: return
        val httpRequest = HttpRequest.Builder(apiManager.domain, "calls/{callId}/escalations", HttpMethod.Post)
            .addPathParam("callId", call.id)
            .setJsonBody(apiManager.serializer.serialize(EscalationRequest()))
            .addHeader("Content-Type", "application/json; charset=UTF-8")
            .build()
        apiManager.runner.enqueue(
            httpRequest,
            Escalation::class.java,
            TaskCallbackWrapper(object : TaskCallback<Escalation> {
                override fun onTaskSuccess(result: Escalation) {
                    refreshCall()
                }

                override fun onTaskFailure() {
                    Logger.w("Failed to escalate the call %d", call.id)
                }
            })
        )
    }

    /** Retrieve the call status **/
    fun refreshCall() {
        currentCall?.let {
            apiManager.getCall(
                it.id,
                TaskCallbackWrapper(object : TaskCallback<Call> {
                    override fun onTaskSuccess(refreshedCall: Call) {
                        onCallRefreshed(this@CallManager, refreshedCall)
                    }

                    // A failed refresh is ignored: the call and the listener are left unchanged.
                    override fun onTaskFailure() {}
                })
            )
        }
    }

    /** Poll the ongoing call **/
    fun schedulePolling() {
        if (!polling) {
            return
        }

        // A missing call or status gives -1. Example: order 3 polls every 5 s, while order 6 or
        // above polls every 30 s.
        val status: Int = currentCall?.callStatus?.order ?: -1
        val period: Long = if (status < 6) {
            5 * 1000L
        } else {
            30 * 1000L
        }

        // Each run of pollOngoingCall schedules the next run only after a successful response. A
        // failed poll ends the chain.
        MainLooper.postDelayed({ pollOngoingCall(this) }, period)
    }

    /**
     * Validate the call id
     *
     * @param id The call id
     */
    fun validateCall(id: Int) {
        Logger.i(
            "Validating the call %d, current: %d, concerned: %d",
            id, currentCall?.id ?: 0, pendingCallId
        )
        // pendingCallId is set before the lookup so that handleCallUpdate can clear it once the
        // call arrives. Until then, onCallFinished holds back onCallEnded.
        if (currentCall == null) {
            // No ongoing call
            pendingCallId = id

            apiManager.getCall(
                id,
                TaskCallbackWrapper(object : TaskCallback<Call> {
                    override fun onTaskSuccess(newCall: Call) {
                        handleCallUpdate(this@CallManager, newCall)
                    }

                    override fun onTaskFailure() {
                        pendingCallId = 0
                        listener?.onCallFailed(
                            String.format(Locale.US, "Call %d doesn't exists", id), 0, null
                        )
                    }
                })
            )
        } else if (currentCall!!.id == id) {
            // The same call id, verify the call status
            refreshCall()
        } else {
            // A different call id replaces the ongoing call only if the lookup succeeds. On
            // failure, the ongoing call is left as it is.
            pendingCallId = id
            apiManager.getCall(
                id, TaskCallbackWrapper(object : TaskCallback<Call> {
                    override fun onTaskSuccess(newCall: Call) {
                        // Finish the ongoing call before switching to the new one
                        finishCurrentCall(null, null, Runnable {
                            handleCallUpdate(this@CallManager, newCall)
                        })
                    }

                    override fun onTaskFailure() {
                        pendingCallId = 0
                        listener?.onCallFailed(
                            String.format(Locale.US, "Call %d doesn't exists", id), 0, null
                        )
                    }
                }))
        }
    }

    companion object {
        /**
         * Returns the first registered factory whose transport type equals type, or null when none
         * matches.
         */
        fun findTransportFactory(type: String?): CallTransportFactory? {
            return EntryPointFactory.provideEntryPoints(CallTransportFactory::class.java)
                .firstOrNull { it.transportType == type }
        }

        private fun handleCallUpdate(manager: CallManager, newCall: Call) {
            // Ignore a call older than the ongoing one
            if (newCall.id
                >= if (manager.currentCall != null) manager.currentCall!!.id else 0
            ) {
                manager.currentCall = newCall

                // Start polling the call
                if (manager.pollDeferred) {
                    manager.polling = true
                    manager.schedulePolling()

                    manager.pollDeferred = false
                }

                if (newCall.id == manager.pendingCallId) {
                    manager.pendingCallId = 0
                }

                manager.listener?.onCallUpdated(newCall)

                // Request virtual agent settings for the menu and language
                val menuId: Int = newCall.menuId
                val language: String = newCall.language
                // Fired for every accepted update. On success the settings are paired with
                // whatever currentCall is then, which may be a later call.
                manager.apiManager.runner.enqueue(
                    HttpRequest.Builder(
                        manager.apiManager.domain, "menus/{menuId}/virtual_agent_settings", HttpMethod.Get
                    )
                        .addPathParam("menuId", menuId)
                        .addQueryParam("lang", language)
                        .addQueryParam("channel", "voice_call")
                        .build(),
                    VirtualAgentSettings::class.java,
                    TaskCallbackWrapper(object : TaskCallback<VirtualAgentSettings> {
                        override fun onTaskSuccess(settings: VirtualAgentSettings) {
                            // Set menu id for VA if call is available
                            manager.currentCall?.let {
                                manager.listener?.onVirtualAgentSettings(settings, it)
                            }
                        }

                        override fun onTaskFailure() {
                            Logger.e("Failed to get virtual agent setting")
                        }
                    })
                )

                // currentCall was just set to newCall, so this always finishes it. When reached
                // from startCreateCall, pendingMenuId is still set, so onCallEnded is not sent.
                if (newCall.isEnded) {
                    // End the call if the server reports it as ended
                    manager.endCallIfCurrent(newCall)
                }
            }
        }

        /**
         * Update the call status and refresh
         *
         * @param manager The call manager
         * @param refreshed The refreshed call model
         */
        private fun onCallRefreshed(
            manager: CallManager, refreshed: Call
        ) {
            // Refreshes for any call other than the ongoing one are ignored.
            if (manager.currentCall != null && manager.currentCall!!.id == refreshed.id) {
                // Compared before currentCall is replaced below. The settings are fetched only
                // when the selected menu changed.
                if (manager.currentCall == null || manager.currentCall!!.selectedMenuId != refreshed.selectedMenuId) {
                    // Request virtual agent settings for the menu and language
                    val menuId: Int = refreshed.selectedMenuId
                    val language: String = refreshed.language
                    manager.apiManager.runner.enqueue(
                        HttpRequest.Builder(
                            manager.apiManager.domain, "menus/{menuId}/virtual_agent_settings", HttpMethod.Get
                        )
                            .addPathParam("menuId", menuId)
                            .addQueryParam("lang", language)
                            .addQueryParam("channel", "voice_call")
                            .build(),
                        VirtualAgentSettings::class.java,
                        TaskCallbackWrapper(object : TaskCallback<VirtualAgentSettings> {
                            override fun onTaskSuccess(settings: VirtualAgentSettings) {
                                // Set menu id for VA if call is available
                                manager.currentCall?.let {
                                    manager.listener?.onVirtualAgentSettings(settings, it)
                                }
                            }

                            override fun onTaskFailure() {
                                Logger.e("Failed to get virtual agent setting")
                            }
                        })
                    )
                }

                // Must come after the menu comparison above, which reads the previous call.
                manager.currentCall = refreshed

                // Resume polling the OngoingCall
                if (manager.pollDeferred) {
                    manager.polling = true
                    manager.schedulePolling()

                    manager.pollDeferred = false
                }

                manager.listener?.onCallRefreshed(refreshed)

                if (refreshed.isEnded) {
                    // End the call if the server reports it as ended
                    manager.endCallIfCurrent(refreshed)
                }
            }
        }

        /**
         * Poll ongoing call
         *
         * @param manager The call manager
         */
        private fun pollOngoingCall(manager: CallManager) {
            if (!manager.polling) {
                // Not in polling state, do nothing
                return
            }

            var callId: Int = if (manager.currentCall != null) {
                manager.currentCall!!.id
            } else {
                0
            }

            // With no call yet, polling is paused rather than stopped. handleCallUpdate or
            // onCallRefreshed resume it once a call is set.
            if (callId <= 0) {
                // If the current call is null, we need to
                // resume polling after the call is set
                manager.pollDeferred = true
                return
            }

            val callback: TaskCallback<Call> = object : TaskCallback<Call> {
                override fun onTaskSuccess(refreshedCall: Call) {
                    // A response arriving after polling was turned off, for example by
                    // onCallFinished, is dropped and does not reschedule.
                    if (manager.polling) {
                        // Update the CallService with the refreshed call
                        onCallRefreshed(manager, refreshedCall)

                        // Reload the timer
                        manager.schedulePolling()
                    }
                }

                override fun onTaskFailure() {
                    if (manager.polling) {
                        manager.listener?.onCallFailed(
                            "Failed to get the ongoing call", 0, null
                        )
                    }
                }
            }

            manager.apiManager
                .getCall(callId, TaskCallbackWrapper(callback))
        }

        /**
         * Initiate the call with the given menu
         *
         * @param menuId The menu id to create a call
         * @param voicemail The voicemail text, nullable
         */
        private fun startCreateCall(
            manager: CallManager, menuId: Int, voicemail: String?,
            recordingPermission: String
        ) {
            // A later createCall with a different menu, or with a different voicemail presence,
            // makes this run stale.
            if (manager.pendingMenuId != menuId || TextUtils.isEmpty(manager.pendingVoicemail) != TextUtils.isEmpty(
                    voicemail
                )
            ) {
                // Skip if a newer call request has been made
                return
            }

            val callback: TaskCallback<Call> = object : TaskCallback<Call> {
                override fun onTaskSuccess(call: Call) {
                    // Runs while pendingMenuId still holds this menu, so an already-ended call
                    // does not trigger onCallEnded.
                    handleCallUpdate(manager, call)

                    // Reset state
                    manager.pendingMenuId = 0
                    manager.pendingVoicemail = null
                    manager.polling = true

                    // Start polling
                    manager.schedulePolling()

                    // Voicemail successes leave retryCount as it is. Only a regular call resets
                    // it.
                    if (TextUtils.isEmpty(voicemail)) {
                        // Reset the call failed counter
                        manager.retryCount = 0
                    }
                }

                override fun onTaskFailure() {
                    manager.pendingMenuId = 0
                    // Counts consecutive failures. It is reset only by a successful non-voicemail
                    // creation.
                    manager.retryCount += 1

                    manager.listener?.onCallFailed(
                        "Failed to get the incoming call", 0, null
                    )
                }
            }

            manager.callFactory.createInstantCall(
                menuId, voicemail, recordingPermission, callback
            )
        }
    }
}
