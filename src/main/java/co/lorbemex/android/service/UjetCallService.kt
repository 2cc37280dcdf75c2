/*
 * Runs one voice call as a foreground service. onStartCommand does one of three things: it
 * validates a given call id, creates a call for a menu id, or loads company and menus. CallManager
 * then polls the call and reports each result to callStatusListener. Each update goes through
 * handleCallUpdate, which refreshes agents and rating data. handleCallStatus then decides whether
 * to play a connecting audible message, open or close the CallTransport, or start the call timer,
 * and notifyCallListener maps the status onto CallListener callbacks for the call screen. Push
 * events, transport state changes, audio focus and routing changes, and signs of a competing phone
 * call all lead back into the same refresh or endCall paths. onDestroy releases what onCreate set
 * up and resets the shared SmartActionManager and repository state.
 */
package co.lorbemex.android.service

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.SystemClock
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.lorbemex.android.R
import co.lorbemex.android.UjetErrorCode
import co.lorbemex.android.UjetEventType
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.activity.incomingcall.UjetIncomingCallActivity
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.app.call.CallListener
import co.lorbemex.android.app.call.incall.UjetCallActivity
import co.lorbemex.android.app.common.MenuData
import co.lorbemex.android.app.common.SessionEventData
import co.lorbemex.android.clean.domain.EmptyUseCaseCallback
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetQueueLevelAudibleMessages
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.common.audio.AudioRouter
import co.lorbemex.android.common.audio.CallAudioFocusManager
import co.lorbemex.android.common.log.LoggerImpl
import co.lorbemex.android.common.util.ApiRequestUtil
import co.lorbemex.android.common.util.ApplicationUtil
import co.lorbemex.android.common.util.RecordingPermissionUtils
import co.lorbemex.android.common.util.SessionManagerUtil
import co.lorbemex.android.common.util.launchMain
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.libs.graffiti.cache.BitmapMemCache
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.call.InCallState
import co.lorbemex.android.data.constant.CallFailReason
import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.data.model.VirtualAgentSettings
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransport
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportListener
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportState
import co.lorbemex.android.modulemanager.entrypoints.call.FailureReason
import co.lorbemex.android.receiver.NetworkConnectionReceiver
import co.lorbemex.android.service.call.CallAccessTokenFetcherImpl
import co.lorbemex.android.service.call.CallAudibleMessageManager
import co.lorbemex.android.service.call.CallFactory
import co.lorbemex.android.service.call.CallManager
import co.lorbemex.android.service.call.CallNotificationManager
import co.lorbemex.android.service.call.push.BargedCall
import co.lorbemex.android.service.call.push.CallPushEvent
import co.lorbemex.android.service.call.push.CallPushEventProvider
import co.lorbemex.android.service.call.push.CallPushEventProviderImpl
import co.lorbemex.android.service.call.push.CallStatusChanged
import co.lorbemex.android.service.call.push.CallTransferred
import co.lorbemex.android.service.call.push.ConnectCall
import co.lorbemex.android.service.call.push.ParticipantLeft
import co.lorbemex.android.service.common.AgentManager
import co.lorbemex.android.service.common.CustomDataDelegate
import co.lorbemex.android.service.common.MediaUploader
import co.lorbemex.android.smartaction.SmartActionListener
import co.lorbemex.android.smartaction.helper.SmartActionResultsDelegate
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The same instance is passed to transport factories as their CallTransportListener and to
 * SmartActionManager as its listener and communication host, so callbacks from both come back
 * here.
 */
class UjetCallService : UjetCommunicationService(), CallTransportListener, SmartActionListener {

    /**
     * Shared with inCallState. It is filled from the agents on each call update and from push
     * events, and is read by notifyCallListener to find the agent for a call.
     */
    private val agentManager = AgentManager()
    /**
     * Holds mute, speaker, waiting-for-agent and call start time. updateMute and updateSpeaker
     * read it, and handleCallStatus writes callStartTime once per call.
     */
    internal val inCallState = InCallState(agentManager)

    /**
     * The same listener instance must be handed to both addOnModeChangedListener and
     * removeOnModeChangedListener, so it is created once and kept.
     */
    private val modeChangedListener by lazy {
        createModeChangedListener(this)
    }
    private val pushEventProvider by lazy { createPushEventProvider() }
    private val telephonyManager by lazy { getTelephonyManager(this) }
    /**
     * Used only below API 31. It is kept so onDestroy can pass the same object with LISTEN_NONE.
     */
    private var phoneStateListener: PhoneStateListenerDelegate? = null

    /**
     * Created only in connectTransport. While it is non-null and not Disconnected,
     * connectTransport refuses to create another one.
     */
    private var callTransport: CallTransport? = null

    /**
     * Id of the voicemail call adopted so far. 0 means none. onCallUpdated adopts only larger ids,
     * and the transport Disconnected handler compares it with the current call to recognise a
     * finished recording.
     */
    private var voicemailCallId = 0
    /**
     * Takes the companion values 0 to 4 (default, created, connecting, connected, recorded).
     * handleCallStatus moves it forward, and a transport disconnect of the adopted voicemail call
     * jumps it to recorded.
     */
    private var voicemailState = DEFAULT_VALUE
    /**
     * Set from a CallTransferred push. handleCallStatus consumes it once for the matching call and
     * resets it to 0.
     */
    internal var transferredCallId = 0
    /**
     * Computed in handleCallStatus and read by notifyCallListener within the same handleCallUpdate
     * pass, so those two calls must keep their order.
     */
    private var transferred = false
    /**
     * Taken from the start intent and passed to createCall. It is null for ordinary calls.
     */
    internal var voicemailReason: String? = null
    /**
     * Set when the transport connects for a voicemail call. It is what lets the connecting
     * voicemail state advance to connected.
     */
    private var voicemailConnected = false
    private var audioRecordingCallback: AudioManager.AudioRecordingCallback? = null

    internal var callManager: CallManager? = null
    private var callNotificationManager: CallNotificationManager? = null

    internal var callListener: CallListener? = null

    private var customDataDelegate: CustomDataDelegate? = null

    private var audioManager: AudioManager? = null
    private var audioRouter: AudioRouter? = null
    private var audioFocusManager: CallAudioFocusManager? = null
    /**
     * When true, onCallUpdated keeps the stored rating data instead of clearing it.
     */
    private var deflectedToVoicemail = false

    private var audibleMessageManager: CallAudibleMessageManager? = null

    private var checkCommunicationJob: Job? = null

    private var networkReceiver: NetworkConnectionReceiver? = null

    /**
     * Menu id from the start intent, defaulting to 0. tryPlayAudibleMessages treats 0 as unknown
     * and looks up the cached selected menu before requesting queue-level messages for it.
     */
    private var menuId = 0

    /**
     * Set-up order matters. Audio listeners come first, then the foreground notification with
     * connecting text, then CallManager with polling, then push collection, then the initial mute
     * and speaker state, the optional call screen and finally the network receiver.
     */
    override fun onCreate() {
        super.onCreate()

        Logger.verbose("UjetCallService created")

        // Audio
        audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A missing AudioManager is tolerated. Every later use goes through a safe call, so mute,
        // mode and recording hooks simply do nothing.
        if (audioManager == null) Logger.warn("Audio is not available on this device")

        val apiLevel = Build.VERSION.SDK_INT

            // Treats more than one active recording as an interrupted call
            audioRecordingCallback = object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>?) {
                    if ((configs?.size ?: 0) > 1) {
                        handleCallInterrupted()
                    }
                }
            }
            // A null handler makes AudioManager deliver the recording callbacks on the main
            // looper. The callback is unregistered in onDestroy.
            audioManager?.registerAudioRecordingCallback(audioRecordingCallback!!, null)

        // Unless phone-state handling is switched off in Configuration, API 31 and later watch for
        // the audio mode switching to MODE_IN_CALL. Older versions watch the telephony call state
        // for OFFHOOK. Both paths end in handleCallInterrupted.
        if (!Configuration.instance.ignoreReadPhoneStatePermission) {
            if (apiLevel >= Build.VERSION_CODES.S) {
                audioManager?.addOnModeChangedListener(
                    mainExecutor,
                    modeChangedListener
                )
            } else {
                phoneStateListener = PhoneStateListenerDelegate()
                telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
        }

        // Focus handling starts at once. Its listener re-applies mute and speaker only when a
        // focus change follows a focus gain.
        audioFocusManager = CallAudioFocusManager(this, audioFocusListener).apply { enable() }
        audioRouter = AudioRouter(this, audioRouterListener)

        // Audible Messages
        val audibleMessageRepository = Injection.provideAudibleMessageRepository(this)
        val languageChooser = Injection.provideLanguageChooser(this)
        val getAudibleMessages =
            GetAudibleMessages(audibleMessageRepository, languageChooser)
        // Plays connecting messages. When one finishes, it calls back into
        // onConnectingMessagePlayed, which retries connectTransport.
        audibleMessageManager =
            CallAudibleMessageManager(
                this,
                Injection.provideUseCaseHandler(), getAudibleMessages
            )


        // Call Manager
        callNotificationManager = CallNotificationManager(this)
        // Removes any ongoing-call notification left from an earlier session before the foreground
        // notification appears.
        callNotificationManager?.cancelNotification(NOTIFICATION_ONGOING_CALL)

        // The service goes to the foreground right away with connecting text. onCallUpdated later
        // replaces the text once a call exists.
        callNotificationManager?.let {
            val message = getString(R.string.ujet_incall_connecting)
            it.showForegroundNotification(message)
        }

        customDataDelegate = CustomDataDelegate()

        val apiManager = Injection.provideApiManager(this)
        val application = applicationContext
        val ujetContext: UjetContext = Injection.provideUjetContext(this)
        val apiRepository = Injection.provideApiManager(this)
        val languageProvider = Injection.provideLanguageChooser(this)
        val chooseLanguage =
            ChooseLanguage(languageProvider)
        val useCaseHandler: UseCaseHandler = Injection.provideUseCaseHandler()
        val localRepository = LocalRepository.getInstance(this, Configuration.instance)

        // customDataDelegate is assigned just above, so the non-null assertion holds here.
        val callFactory = CallFactory(
            application,
            ujetContext,
            apiRepository,
            chooseLanguage,
            useCaseHandler,
            localRepository,
            customDataDelegate!!
        )
        // Polling starts immediately. onDestroy switches it off and removes the listener before
        // finish, so late poll results do not reach a torn-down service.
        callManager = CallManager(apiManager, callFactory)
        callManager?.run {
            listener = callStatusListener
            polling = true
            schedulePolling()
        }

        // Push events and smart-action push handling are only set up when push notifications are
        // allowed. Without them, call changes arrive only through polling.
        if (Configuration.instance.allowsPushNotifications) {
        lifecycleScope.launch {
            // For a service, collection runs from creation and is cancelled when the lifecycle is
            // destroyed.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                pushEventProvider.events.collect { event: CallPushEvent ->
                    val currentCall = callManager?.currentCall
                    val callId = event.callId

                    when (event) {
                        is ConnectCall -> if (currentCall == null) {
                            callManager?.validateCall(callId)
                        } else {
                            // A push for a different call while one is active fetches that call.
                            // It is offered on the incoming-call screen only if it is still
                            // Connecting or VaAssigned.
                            if (currentCall.id != callId) {
                                this@UjetCallService.apiManager.getCall(
                                    callId,
                                    object : ApiCallback<Call> {
                                        override fun onFailure(
                                            request: HttpRequest,
                                            error: Throwable
                                        ) {
                                            Logger.warn(
                                                "Can't get call %d",
                                                callId
                                            )
                                        }

                                        override fun onResponse(
                                            request: HttpRequest,
                                            response: ApiResponse<Call>
                                        ) {

                                            val call = response.body
                                            if (response.statusCode == 200 &&
                                                call != null
                                            ) {
                                                // Any other status means the pushed call has moved
                                                // on, so it is only logged. Example: a Finished call
                                                // returns here without starting the incoming-call
                                                // screen.
                                                if (call.callStatus != CallStatus.Connecting &&
                                                    call.callStatus != CallStatus.VaAssigned) {
                                                    Logger.info(
                                                        "Call %d was already %s",
                                                        call.id,
                                                        call.callStatus?.name
                                                    )
                                                    return
                                                }

                                                Logger.info(
                                                    "Start UjetIncomingCallActivity for call %d",
                                                    call.id
                                                )

                                                val intent = Intent(
                                                    this@UjetCallService,
                                                    UjetIncomingCallActivity::class.java
                                                )
                                                // NEW_TASK is needed to start an activity from a
                                                // service context. REORDER_TO_FRONT brings an
                                                // existing instance forward instead of stacking a
                                                // new one.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                                // The key string is the same value as
                                                // INTENT_EXTRA_CALL_ID.
                                                intent.putExtra(
                                                    "call_id",
                                                    call.id
                                                )
                                                startActivity(intent)
                                            } else {
                                                Logger.warn(
                                                    "Call %d doesn't exists",
                                                    callId
                                                )
                                            }
                                        }
                                    }
                                )
                            } else {
                                // A push for the call already running only triggers a refresh. The
                                // fresh data then arrives through onCallRefreshed.
                                callManager?.refreshCall()
                            }
                        }
                        is ParticipantLeft -> if (currentCall != null &&
                            currentCall.id == callId
                        ) {
                            // Only for the current call: the departed agent is removed, the
                            // listener is told through onCallRecordStopped, the call is refreshed,
                            // and the push text is shown when the call screen is not visible.
                            agentManager.removeAgent(event.leftAgentId)
                            callListener?.onCallRecordStopped(currentCall)
                            callManager?.refreshCall()

                            if (shouldShowNotification()) {
                                callNotificationManager?.run {
                                    event.message?.let {
                                        showNotification(NOTIFICATION_ONGOING_CALL, it)
                                    }
                                }
                            }
                        }
                        is BargedCall -> {
                            // The refresh is limited to the current call, but the notification for
                            // a barge push does not check the call id.
                            if (currentCall != null &&
                                currentCall.id == callId
                            ) {
                                callManager?.refreshCall()
                            }
                            if (shouldShowNotification()) {
                                callNotificationManager?.run {
                                    event.message?.let {
                                        showNotification(NOTIFICATION_ONGOING_CALL, it)
                                    }
                                }
                            }
                        }
                        is CallTransferred -> {
                            if (currentCall != null &&
                                currentCall.id == callId
                            ) {
                                // Marks the id so the next handleCallStatus pass for it treats the
                                // call as transferred and adds its new agent.
                                this@UjetCallService.transferredCallId = callId
                                callManager?.refreshCall()
                                if (shouldShowNotification()) {
                                    callNotificationManager?.run {
                                        event.message?.let {
                                            showNotification(NOTIFICATION_ONGOING_CALL, it)
                                        }
                                    }
                                }
                            }
                        }
                        is CallStatusChanged -> {
                            // Only refreshes. The status change itself is handled when the
                            // refreshed call comes back through onCallRefreshed.
                            if (currentCall != null &&
                                currentCall.id == callId) {
                                callManager?.refreshCall()
                            }
                        }

                    }
                }
            }
        }

        // Hooks this service and the upload listener into SmartActionManager. onDestroy resets
        // every one of these hooks.
        SmartActionManager.initializePushEvents(this, lifecycleScope, this, mediaUploadListener)

        }
        // Applies the initial mute and speaker state from inCallState to the system audio before
        // any transport exists.
        updateMute()
        updateSpeaker()



        // Opens the call screen unless the configuration asks for the call view to start
        // minimized.
        if (!Configuration.instance.autoMinimizeCallView) {
            val intent = Intent(this, UjetCallActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            startActivity(intent)
        }

        // The callbacks only forward network loss and recovery to callListener. The receiver's
        // disposed flag also gates error reporting in onCallFailed.
        networkReceiver = NetworkConnectionReceiver(
            { onNetworkDisconnected() },
            { onNetworkReconnected() }
        )

        networkReceiver!!.register(this)
    }

    /**
     * Teardown undoes onCreate. CallManager loses its listener and stops polling before finish, so
     * no status callback re-enters the service while its fields are being cleared.
     */
    override fun onDestroy() {
        Logger.debug("Call service destroy")
        stopForeground(true)

        // Unregistered first, so network callbacks stop before callListener and the other fields
        // are cleared.
        networkReceiver?.unregister(this)
        networkReceiver = null

        customDataDelegate = null
        callTransport?.disconnect()
        callTransport = null

        callManager?.run {
            listener = null
            polling = false
            finish()
        }
        callManager = null

        callNotificationManager?.run {
            cancelNotification(NOTIFICATION_ONGOING_CALL)
            hideForegroundNotification()
        }

        callNotificationManager = null

        audibleMessageManager?.stopPlayback()
        audibleMessageManager = null

        audioRouter?.release()
        audioRouter = null

        audioFocusManager?.disable()
        audioFocusManager = null

        // The recording callback is removed on every API level. The mode or phone-state listener
        // removal mirrors the branch onCreate took, because the same configuration flag and API
        // check choose both.
        val apiLevel = Build.VERSION.SDK_INT
        audioManager?.run {
            audioRecordingCallback?.let {
                    unregisterAudioRecordingCallback(it)
                }
        }

        if (!Configuration.instance.ignoreReadPhoneStatePermission) {
            if (apiLevel >= Build.VERSION_CODES.S) {
                audioManager?.removeOnModeChangedListener(
                    modeChangedListener
                )
            } else {
                telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
                phoneStateListener = null
                checkCommunicationJob?.cancel()
                checkCommunicationJob = null
            }
        }

        audioManager = null

        callListener = null
        // Clears the stored call and VoIP provider, so the next service start does not pick up
        // values from this one.
        localRepository.call = null
        localRepository.preferredVoipProvider = null

        applicationContext?.let { RecordingPermissionUtils.clearUjetNotification(it) }
        BitmapMemCache.clear()

        // SmartActionManager is shared static state. Resetting its listeners, communication type
        // and push readiness lets another communication service install its own.
        SmartActionManager.clearPendingSmartActions()
        SmartActionResultsDelegate.communication = null
        SmartActionManager.clearPendingSmartActions()
        SmartActionResultsDelegate.mediaUploader.mediaUploadListener = null
        SmartActionManager.smartActionListener = null
        SmartActionManager.mediaResultsListener = null
        SmartActionManager.pushEventsReady = false
        SmartActionManager.communicationType = null

        super.onDestroy()
    }

    /**
     * Branch priority: the DAP flag wins over a positive call id, which wins over a positive menu
     * id. Missing extras default to 0. Example: call_id 42 with menu_id 7 validates call 42, but
     * menuId stays 7 for later audible-message lookups. START_NOT_STICKY keeps the system from
     * restarting the service with a null intent after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val isDAPEnabled =
            intent?.getBooleanExtra(IS_DAP_WITH_PREFERRED_CHANNEL_ENABLED, false) ?: false
        // The stored recording-permission status is passed to createCall for menu-started calls.
        val canRecord =
            RecordingPermissionUtils.loadRecordingStatus(applicationContext)
        val callId = intent?.getIntExtra(INTENT_EXTRA_CALL_ID, DEFAULT_ID) ?: DEFAULT_ID
        menuId = intent?.getIntExtra(INTENT_EXTRA_MENU_ID, DEFAULT_ID) ?: DEFAULT_ID

        when {
            isDAPEnabled -> {
                callManager?.run {
                    // The DAP path fetches audible messages with the flag set, then loads company
                    // and menus. It creates and validates no call.
                    GetAudibleMessages(
                        Injection.provideAudibleMessageRepository(this@UjetCallService),
                        Injection.provideLanguageChooser(this@UjetCallService)
                    ).apply {
                        ApiRequestUtil.executeUseCase(
                            useCase = this,
                            requestValues = GetAudibleMessages.RequestValues(true)
                        )
                    }

                    loadCompanyAndMenus(this@UjetCallService)
                }
            }
            // An existing call id skips creation. CallManager validates it and reports the result
            // through callStatusListener.
            callId > 0 -> {
                callManager?.validateCall(callId)
            }
            menuId > 0 -> {
                voicemailReason = intent?.getStringExtra(INTENT_EXTRA_VOICEMAIL_REASON)
                deflectedToVoicemail =
                    intent?.getBooleanExtra(INTENT_EXTRA_DEFLECTED_TO_VOICEMAIL, false) ?: false

                // Only this branch reads the voicemail extras. deflectedToVoicemail later decides
                // whether onCallUpdated clears rating data.
                callManager?.createCall(menuId, voicemailReason , canRecord)
            }
            else -> {
                Logger.warn("Invalid arguments: call id and menu id don't exists")
            }
        }

        super.onStartCommand(intent, flags, startId)
        return START_NOT_STICKY
    }

    /**
     * Transport callbacks feed back into call handling. Connected and Disconnected either trigger
     * a server refresh or, for voicemail, move voicemailState directly. Error and Failed end the
     * call with a message.
     */
    override fun onTransportStateChanged(state: CallTransportState) {
        when (state) {
            CallTransportState.Connecting -> {
                val currentCall: Call? = callManager?.currentCall
                if (currentCall == null) {
                    Logger.warn("Call connecting but current call is null")
                }
            }
            CallTransportState.Connected -> {
                val currentCall: Call? = callManager?.currentCall
                if (currentCall != null) {
                    // Stops any connecting message as soon as the audio path is live.
                    audibleMessageManager?.stopPlayback()

                    if (currentCall.isVoicemail) {
                        Logger.info("Connected voip for voicemail %d", currentCall.id)

                        voicemailConnected = true
                        // Calls handleCallUpdate directly instead of refreshing. The connecting
                        // voicemail state then sees voicemailConnected, moves to connected and
                        // starts the timer.
                        handleCallUpdate(currentCall)
                    } else {
                        callManager?.refreshCall()
                        Logger.info("Connected voip")
                    }
                } else Logger.warn("Call connected but current call is null")
            }
            CallTransportState.Disconnected -> {
                val currentCall: Call? = callManager?.currentCall
                if (currentCall != null) {
                    // A match means this voicemail was adopted, and a disconnect means the
                    // recording ended. handleCallUpdate with the recorded state then disconnects
                    // and finishes the call.
                    if (voicemailCallId == currentCall.id) {
                        Logger.info("Disconnected voip for voicemail %d", voicemailCallId)

                        voicemailState = VOICEMAIL_STATE_RECORDED
                        handleCallUpdate(currentCall)
                    } else {
                        callManager?.refreshCall()
                        Logger.info("Disconnected voip")
                    }
                } else Logger.info("Call disconnected but current call is null")
            }
            is CallTransportState.Error -> {
                // Error always uses EndUserPhoneDenied. Failed picks a reason by the stored
                // provider. Both show the mapped message to the listener and then go through
                // endCall.
                val message = getFailureMessage(state.failureReason)
                val reason = CallFailReason.EndUserPhoneDenied
                val currentCall = callManager?.currentCall
                if (currentCall != null) {
                    Logger.warn("Call error: %s", message)

                    callListener?.onMessageReceived(message)

                    endCall(reason, "Call connection error")
                } else Logger.info("Call failed but current call is null")
            }
            is CallTransportState.Failed -> {
                val message = getFailureMessage(state.failureReason)
                // Only an exact match with this provider string picks the first reason. Any other
                // value, including null, gives the second.
                val reason: CallFailReason = if (localRepository.preferredVoipProvider ==
                    "voip_provider_nexmo") {
                    CallFailReason.VoipNexmoError
                } else {
                    CallFailReason.VoipTwilioError
                }

                val currentCall = callManager?.currentCall
                if (currentCall != null) {
                    Logger.warn("Call error: %s", message)

                    callListener?.onMessageReceived(message)

                    endCall(reason, "Call connection error")
                } else Logger.info("Call failed but current call is null")
            }
        }
    }

    /**
     * True when the app is in the background or the call activity is not running. Push
     * notifications and isVisible both rely on it.
     */
    private fun shouldShowNotification(): Boolean =
        !ApplicationUtil.isAppInForeground(this) ||
                !UjetInternal.isAnyActivityRunning(UjetCallActivity::class.java)


    /**
     * Below API 31, the OFFHOOK state of another phone call ends this VoIP call through
     * handleCallInterrupted.
     */
    private inner class PhoneStateListenerDelegate : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                handleCallInterrupted()
            }
        }
    }

    /**
     * Receives CallManager results. Most terminal callbacks stop the service, and several also
     * clear the session.
     */
    private val callStatusListener = object : CallManager.CallStatusListener {
        // Wall-clock time of the latest onCallUpdated. onCallEnded subtracts it to report the
        // session duration.
        private var callStartTime = -1L

        // Reports the VOIP_LIBRARY_NOT_FOUND error code through the error handler, then stops the
        // service and clears the session.
        override fun onCallCleared() {
            val errorHandler =
                Injection.provideUjetErrorHandler(this@UjetCallService)

            errorHandler.handleError(UjetErrorCode.VOIP_LIBRARY_NOT_FOUND.errorCode)

            stopSelf()
            SessionManagerUtil.clearSession()
        }

        // Sends the not-supported text to the listener when a call screen is attached. Otherwise
        // it shows a toast and broadcasts the close-SDK action. It then stops playback and the
        // service and clears the session.
        override fun onCallReady() {
            val text = getString(R.string.ujet_not_supported_error_message)

            if (callListener != null) {
                callListener!!.onTextEntered(text)
            } else {
                val context = applicationContext ?: return

                Toast.makeText(context, text, Toast.LENGTH_LONG).show()

                // A local broadcast, so only receivers registered with LocalBroadcastManager in
                // this process get the close request.
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                    Intent(
                        BROADCAST_CLOSE_SDK
                    )
                )
            }

            audibleMessageManager?.stopPlayback()

            stopSelf()
            SessionManagerUtil.clearSession()
        }

        // Runs when a call is created or validated. It emits SessionCreated, resets in-call state,
        // stores the call, clears rating data unless the call came from a deflection to voicemail,
        // updates the foreground notification, and then handles the call like any update.
        override fun onCallUpdated(call: Call) {
            callStartTime = System.currentTimeMillis()
            Injection.provideUjetEventNotificationManager().notifySessionStarted(
                createSessionEventData(
                    this@UjetCallService, UjetEventType.SessionCreated, call, null, null
                )
            )

            inCallState.resetState()
            localRepository.call = call

            if (!deflectedToVoicemail) localRepository.rateRepository.clear()

            // Adopts a voicemail call only when its id is larger. Example: voicemailCallId 0 and
            // call 57 give 57 with the created state. A later update for 57 leaves the state
            // alone.
            if (call.isVoicemail && voicemailCallId < call.id) {
                voicemailCallId = call.id
                voicemailState = VOICEMAIL_STATE_CREATED
            }

            val message = getString(
                when {
                    call.isVoicemail -> R.string.ujet_call_notification_recording_voicemail
                    else -> R.string.ujet_call_notification_ongoing_call
                }
            )

            // Once the service is in the foreground, the existing notification is replaced by
            // posting under the foreground id. Otherwise the foreground start happens here.
            callNotificationManager?.run {
                if (foregroundStarted) {
                    (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                        ?.notify(NOTIFICATION_FOREGROUND_CALL, buildNotification(message))
                } else showForegroundNotification(message)
            }

            handleCallUpdate(call)
        }

        override fun onCallEnded(call: Call?, reason: CallFailReason?, detail: String?) {
            callListener?.onRecordStarted()

            if (call != null) {
                // Example: 83,400 ms gives 83 seconds and the text "83 seconds". %02d pads 5 to
                // "05 seconds".
                val duration = System.currentTimeMillis() - callStartTime
                // Abandoned, canceled and rejected count as ended by the end user. Every other
                // reason, including null, is reported as ended by the agent.
                val localHangup = (reason == CallFailReason.EndUserAbandoned ||
                        reason == CallFailReason.EndUserCanceled ||
                        reason == CallFailReason.EndUserRejected)

                Injection.provideUjetEventNotificationManager().notifySessionEnded(
                    createSessionEventData(
                        this@UjetCallService, UjetEventType.SessionEnded, call,
                        String.format(
                            Locale.US,
                            "%02d seconds",
                            TimeUnit.MILLISECONDS.toSeconds(duration)
                        ),
                        if (localHangup) "end_user" else "agent"
                    )
                )
                AccessibilityUtil.invokeTalkbackAnnouncementEvent(
                    getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager,
                    getString(R.string.ujet_call_notification_ended)
                )
            }

            localRepository.call = null
            localRepository.preferredVoipProvider = null

            Logger.info("Next call doesn't exist and stop the call service")

            // When the detail mentions VOICEMAIL, the stored call is cleared but the service and
            // session stay up, so the voicemail flow can continue.
            if (!detail.isNullOrEmpty() && detail.contains("VOICEMAIL"))
                return


            // Stops any co-browse session before the service stops.
            SmartActionManager.getCoBrowseUI()?.
                coBrowseHandler?.stopSession()
            stopSelf()
            SessionManagerUtil.clearSession()
        }

        override fun onCallRefreshed(call: Call) {
            handleCallUpdate(call)
        }

        // With a listener attached, the error is reported only while the network receiver is
        // absent or not disposed. Without a listener, the call activity is opened with the error
        // in its extras. Stopping and clearing the session depend on the same receiver condition.
        override fun onCallFailed(reason: String, errorCode: Int, message: String?) {
            val listener = callListener

            if (listener != null) {
                if (networkReceiver == null || !networkReceiver!!.disposed) {
                    listener.onErrorReported(reason, errorCode, message)
                }
            } else {
                val intent = Intent(this@UjetCallService, UjetCallActivity::class.java)
                intent.putExtra(KEY_ERROR_REASON, reason)
                intent.putExtra(KEY_ERROR_CODE, errorCode)
                intent.putExtra(KEY_ERROR_MESSAGE, message)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                startActivity(intent)
            }

            if (networkReceiver == null || !networkReceiver!!.disposed) {
                Logger.warn("Call failed with reason: [%s]", reason)
                stopSelf()
                SessionManagerUtil.clearSession()
            }
        }

        override fun onVirtualAgentSettings(settings: VirtualAgentSettings, call: Call) {
            callListener?.onVirtualAgentStarted(settings, call)
        }

        override fun onMenuSelected(menuId: Int) {
            callListener?.onMenuSelected(menuId)
        }

        // Stops this service and returns to the main SDK activity.
        override fun onNoChannelAvailable() {
            callListener?.onVideoToggled()

            stopSelf()
            UjetActivity.start(this@UjetCallService, null)
        }

        // Shows the create-failure message and stops the service without clearing the session.
        override fun onError() {
            callListener?.onMessageReceived(getString(R.string.ujet_error_call_create_fail_android))
            callListener?.onVideoToggled()

            stopSelf()
        }

        // Passes the menu id that needs a recording-permission answer to the listener.
        override fun onAskRecordingPermission(menuId: Int) {
            callListener?.onRatingChanged(menuId)
        }
    }

    /**
     * Agents are updated first so findAgent in notifyCallListener sees them. handleCallStatus runs
     * before notifyCallListener because it sets voicemailState and transferred, which the notifier
     * reads.
     */
    private fun handleCallUpdate(call: Call) {
        val voipAgents = call.agents
        if (voipAgents != null) {
            agentManager.updateAgents(voipAgents)
        }

        localRepository.rateRepository.update(call)

        handleCallStatus(call)
        notifyCallListener(call)
    }

    /**
     * Collects decisions in flags and then acts in a fixed order: audible messages, connect,
     * timer, disconnect. Example: a Voicemail status with the created state moves to connecting
     * and sets connect, and connectTransport then creates a transport because the status is
     * Voicemail and the state is connecting.
     */
    internal fun handleCallStatus(call: Call) {
        var disconnect = false
        var connect = false
        var checkAudibleMessages = false
        var startCallTimer = false

        when (call.callStatus) {
            // A queued call plays messages only while it is not waiting for an agent.
            CallStatus.Unassigned -> checkAudibleMessages = !call.isWaitingForAgent
            CallStatus.Assigned -> checkAudibleMessages = true
            CallStatus.Connecting,
            CallStatus.VaAssigned,
            CallStatus.Switching -> connect = true
            CallStatus.Connected,
            CallStatus.VaConnected -> {
                // On connection, playback stops, the stored call id and connected time reset to 0,
                // rating marks the call connected, pending smart-action results are sent, and the
                // timer may start.
                audibleMessageManager?.stopPlayback()
                localRepository.callRepository.setCallId(0)
                localRepository.callRepository.setConnectedTime(0L)
                localRepository.rateRepository.markConnected(call)
                SmartActionManager.sendPendingResults(call)
                startCallTimer = true
            }
            CallStatus.Failed -> {
                val failReason = call.failReason
                Logger.warn("Call status. Call failed with reason: %s", failReason ?: "Unknown")
                // Failure reasons that map to a VoIP error are also reported as
                // VOIP_CONNECTION_ERROR before the disconnect.
                val reason = CallFailReason.from(call.failReason)
                if (reason != null && reason.isVoipError()) {
                    Injection.provideUjetErrorHandler(this)
                        .handleError(UjetErrorCode.VOIP_CONNECTION_ERROR.errorCode)
                }
                disconnect = true
            }
            CallStatus.Finished,
            CallStatus.Recovered,
            CallStatus.VoicemailRecorded,
            CallStatus.VoicemailTranscribe -> disconnect = true
            // Voicemail steps: default or created moves to connecting and connects. Connecting
            // waits for voicemailConnected and retries the connection meanwhile. Connected moves
            // to recorded once the transport is Disconnected. Recorded disconnects.
            CallStatus.Voicemail -> when (voicemailState) {
                DEFAULT_VALUE,
                VOICEMAIL_STATE_CREATED -> {
                    voicemailState = VOICEMAIL_STATE_CONNECTING
                    connect = true
                }
                VOICEMAIL_STATE_CONNECTING -> if (voicemailConnected) {
                    voicemailState = VOICEMAIL_STATE_CONNECTED
                    startCallTimer = true
                } else {
                    connect = true
                }
                // With no transport, the state check fails, so the voicemail stays in the
                // connected state.
                VOICEMAIL_STATE_CONNECTED -> if (callTransport?.state == CallTransportState.Disconnected) {
                    voicemailState = VOICEMAIL_STATE_RECORDED
                    disconnect = true
                }
                VOICEMAIL_STATE_RECORDED -> disconnect = true
            }
            else -> Logger.info("Call status is " + call.callStatus)
        }

        if (checkAudibleMessages) {
            tryPlayAudibleMessages(call)
        }

        if (connect) {
            connectTransport(call)
        }

        // Set only while it is 0, so repeated Connected polls keep the first time. elapsedRealtime
        // is not affected by wall-clock changes.
        if (startCallTimer && inCallState.callStartTime == 0L) {
            val timeElapsed = SystemClock.elapsedRealtime()
            inCallState.callStartTime = timeElapsed
        }

        if (disconnect) {
            audibleMessageManager?.stopPlayback()

            callTransport?.disconnect()

            // Voicemail calls are ended here, on the server too. voicemailCallId returns to 0, so
            // the next voicemail call with any positive id is adopted in onCallUpdated.
            if (call.isVoicemail) {
                callManager?.finishCurrentCall(null, null, null)
                voicemailCallId = 0
            }
        }

        // True at most once per CallTransferred push. Resetting the id keeps later refreshes from
        // reporting the transfer again. The call's agent is added so notifyCallListener can find
        // it.
        transferred = (transferredCallId == call.id)
        if (transferred) {
            transferredCallId = 0
            call.agent?.let { agentManager.addAgent(it) }
        }

        // Mirrors the waiting flag on every pass, whatever the status.
        inCallState.setWaitingForAgent(call.isWaitingForAgent)
    }

    /**
     * Maps the status onto listener callbacks. Without a listener nothing is reported, but
     * handleCallStatus has still updated state.
     */
    private fun notifyCallListener(call: Call) {
        val listener = callListener ?: return

        when (call.callStatus) {
            CallStatus.Unassigned -> {
                if (call.isWaitingForAgent) {
                    listener.onCallEscalating(call)
                    Logger.verbose("Call is queued (escalating)")
                } else {
                    listener.onCallTransferred(call)
                    Logger.verbose("Call is queued")
                }
            }
            CallStatus.Assigned -> {
                listener.onCallHeld(call)
                Logger.verbose("Call is assigned")
            }
            CallStatus.Connecting,
            CallStatus.VaAssigned -> {
                listener.onCallMissed(call)
                Logger.verbose("Call is connecting")
            }
            CallStatus.Switching -> {
                listener.onCallResumed(call)
                Logger.verbose("Call is switching")
            }
            CallStatus.Connected,
            CallStatus.VaConnected -> {
                // A connected call that is neither waiting nor has a known agent produces no
                // callback.
                val agent = agentManager.findAgent(call)

                if (call.isWaitingForAgent) {
                    listener.onCallEscalating(call)
                    Logger.verbose("Call is connected (escalating)")
                } else if (agent != null) {
                    listener.onCallAgentAssigned(call, agent)
                    Logger.verbose("Call is connected")
                }
            }
            CallStatus.Failed -> {
                listener.onCallVideoStarted(call)

                val reason = call.failReason
                Logger.verbose("Call failed. Reason: %s", reason ?: "Unknown")
            }
            CallStatus.Finished -> {
                listener.onCallDropped(call)
                Logger.verbose("Call is finished")
            }
            CallStatus.Recovered -> {
                listener.onCallConnected(call)
                Logger.verbose("Call is recovered")
            }
            CallStatus.Voicemail -> {
                // For a Voicemail status, handleCallStatus has already moved voicemailState to at
                // least connecting, so the default and created values are not reached from
                // handleCallUpdate.
                when (voicemailState) {
                    VOICEMAIL_STATE_CONNECTING -> {
                        listener.onVoicemailConnecting(call)
                        Logger.verbose("Voicemail is connecting")
                    }
                    VOICEMAIL_STATE_CONNECTED -> {
                        listener.onCallRinging(call)
                        Logger.verbose("Voicemail is recording")
                    }
                    VOICEMAIL_STATE_RECORDED -> {
                        listener.onCallStarted(call)
                        Logger.verbose("Voicemail is recorded")
                    }
                }
            }
            CallStatus.VoicemailRecorded,
            CallStatus.VoicemailTranscribe -> {
                listener.onCallStarted(call)
                Logger.verbose("Voicemail is recorded")
            }
            else -> Logger.info("Call status is " + call.callStatus)
        }

        // After a transfer, the agent found for the call is passed to onCallAgentRemoved.
        if (transferred) {
            agentManager.findAgent(call)?.let {
                listener.onCallAgentRemoved(call, it)
                Logger.verbose("Call is transferred")
            }
        }
    }

    /**
     * Mute and speaker are re-applied only for a focus change that directly follows a gain. Every
     * change clears the flag, so a second change without a new gain does nothing.
     */
    private val audioFocusListener = object : CallAudioFocusManager.Listener {
        var audioFocusGained = false

        override fun onAudioFocusGained() {
            audioFocusGained = true
        }

        override fun onAudioFocusChanged() {
            if (audioFocusGained) {
                updateMute()
                updateSpeaker()
            }
            audioFocusGained = false
        }
    }

    /**
     * Connecting or disconnecting a device can change the route, so both the mute and speaker
     * settings are re-applied.
     */
    private val audioRouterListener =
        object : AudioRouter.Listener {
            override fun onDeviceConnected() {
                updateMute()
                updateSpeaker()
            }

            override fun onDeviceDisconnected() {
                updateMute()
                updateSpeaker()
            }

            override fun onAudioRouted(target: AudioRouter.RouteTarget) {
                Logger.verbose("Audio is routed to %s", target.name)
            }
        }

    /**
     * Applies inCallState.muted to the system microphone, the transport if one exists, and the
     * screen. Before a transport exists, connectTransport applies the mute state itself.
     */
    internal fun updateMute() {
        val isMuted = inCallState.muted
        Logger.debug("Mute: %s", isMuted)

        audioManager?.isMicrophoneMute = isMuted
        callTransport?.let {
            if (isMuted) {
                it.mute()
            } else {
                it.unMute()
            }
        }

        callListener?.setMuted(isMuted)
    }

    /**
     * Speaker on routes to the speaker. Speaker off with an external device keeps an existing
     * external route and otherwise routes to default. Speaker off without a device routes to
     * default.
     */
    internal fun updateSpeaker() {
        val isSpeakerOn = inCallState.speakerOn
        Logger.debug("Speaker: %s", isSpeakerOn)

        audioRouter?.run {
            if (isSpeakerOn) { routeToSpeaker() } else {
                if (hasExternalDevice()) {
                    if (!isRoutedToExternalDevice()) routeToDefault()
                } else { routeToDefault() }
            }
        }

        callListener?.setSpeakerOn(isSpeakerOn)
    }

    /**
     * When the call has a non-empty menu path and a positive menu id, polling stops, rating data
     * is cleared and the call screen reopens with that message and menu id. The call is then ended
     * with EndUserCanceled in every case.
     */
    private fun handleCallInterrupted() {
        Logger.debug("Call ended: VoiP call is interrupted")

        val call = callManager?.currentCall

        val message: String = call?.menuPath ?: ""
        val menuId: Int = call?.menuId ?: DEFAULT_ID
        val hasMessage = message.isNotEmpty() && menuId > 0

        if (hasMessage) {
            callManager?.polling = false

            localRepository.rateRepository.clear()

            val intent = Intent(this, UjetCallActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                putExtra(
                    EXTRA_UJET_MESSAGE, message
                )
                putExtra(EXTRA_UJET_MENU_ID, menuId)
            }
            startActivity(intent)
        }

        endCall(CallFailReason.EndUserCanceled, "Call interrupted")
    }

    /**
     * Gives up when a live transport exists, when an audible message is taking over, or when no
     * factory matches the stored provider. A transport is created only for an active status, or
     * for Voicemail while the connecting state is set.
     */
    private fun connectTransport(call: Call) {
        val transport = callTransport
        if (transport != null && transport.state != CallTransportState.Disconnected) {
            Logger.info(
                "Can't connect call " + call.id + " " +
                    "because existing transport state is " + callTransport?.state
            )
            return
        }

        // True means playback or a lookup has started. Its completion calls
        // onConnectingMessagePlayed, which comes back here.
        if (tryPlayAudibleMessages(call)) {
            return
        }

        val factory =
            CallManager.findTransportFactory(localRepository.preferredVoipProvider)

        if (factory == null) {
            Logger.error(
                "No call transport factory found for provider type: " +
                    localRepository.preferredVoipProvider + ", call id: " + call.id
            )
            return
        }

        if (call.callStatus?.isActive() == true ||
            call.callStatus == CallStatus.Voicemail &&
            voicemailState == VOICEMAIL_STATE_CONNECTING
        ) {
            val callTransport = factory.createCallTransport(
                this,
                call.voipSessionId,
                call.id,
                call.endUserId,
                this,
                CallAccessTokenFetcherImpl(apiManager, call.id),
                LoggerImpl
            )

            // Mute is applied before connect, so the transport starts in the state inCallState
            // asks for.
            if (inCallState.shouldMute()) {
                callTransport.mute()
            } else {
                callTransport.unMute()
            }

            callTransport.connect()
            // Stored after connect. Its state callbacks reach onTransportStateChanged because this
            // service was passed as the listener.
            this.callTransport = callTransport
        }

    }

    /**
     * Only logs upload counts. The same object is handed to SmartActionManager in onCreate.
     */
    internal val mediaUploadListener = object : MediaUploader.MediaUploadListener {
        override fun onUploadComplete(files: Array<out MediaFile>, error: Array<out MediaFile>) {
                Logger.verbose(
                    "%d files uploaded, %d files failed", files.size, error.size
                )
        }
        override fun onUploadStart(files: Array<out MediaFile>) {
                Logger.verbose(
                    "Start uploading %d media files", files.size
                )
        }

    }


    /**
     * Completion callback of a connecting message. It connects with whatever call is current at
     * that moment.
     */
    private fun onConnectingMessagePlayed() {
        val currentCall: Call? = callManager?.currentCall

        if (currentCall != null) {
            connectTransport(currentCall)
        } else Logger.warn("No call after played connecting message")
    }
    private fun playAudibleMessage(call: Call, audibleMessageUrl: String?) {
        audibleMessageManager?.run {
            play(call, audibleMessageUrl) { onConnectingMessagePlayed() }
        }
    }
    /**
     * Returns false, so the caller connects at once, when the manager reports the call as not
     * playable, the call id is already in playedMessages, or the playback step already equals the
     * call id. Otherwise it starts an asynchronous lookup and returns true.
     */
    private fun tryPlayAudibleMessages(call: Call): Boolean {
        val currentManager = audibleMessageManager

        if (currentManager != null && !CallAudibleMessageManager.isPlayable(call)) {
            return false
        }

        if (currentManager?.playedMessages?.get(call.id) == true) {
            return false
        }

        if (currentManager?.playbackStep == call.id) {
            return false
        }

        // A menu id of 0 is resolved from the cached selected menu for the context's menu key
        // first. Success and failure both go on to the queue-level request, and a successful
        // lookup stores the id for later calls.
        if (menuId == 0) {
            Injection.provideUseCaseHandler().execute(GetSelectedMenuId(
                Injection.provideMenuRepository(applicationContext)
            ), GetSelectedMenuId.RequestValues(ujetContext.menuKey),
                object : EmptyUseCaseCallback<GetSelectedMenuId.ResponseValue>() {
                    override fun onSuccess(data: GetSelectedMenuId.ResponseValue) {
                        menuId = data.menuId
                        requestQueueLevelMessages(call)
                    }
                    override fun onError() {
                        Logger.warn("Couldn't get cached menu id")
                        requestQueueLevelMessages(call)
                    }
                })
            return true
        }

        requestQueueLevelMessages(call)
        return true
    }

    /**
     * Looks up the connecting message for the menu's queue. On error or a missing message the URL
     * stays null, and play is still invoked with it.
     */
    private fun requestQueueLevelMessages(call: Call) {
        var audibleMessageUrl: String? = null

        Injection.provideUseCaseHandler().execute(
            GetQueueLevelAudibleMessages(
                Injection.provideAudibleMessageRepository(
                    this
                ),
                Injection.provideLanguageChooser(this)
            ),
            GetQueueLevelAudibleMessages.RequestValues(menuId),
            object : UseCase.UseCaseCallback<GetQueueLevelAudibleMessages.ResponseValue> {
                override fun onSuccess(data: GetQueueLevelAudibleMessages.ResponseValue?) {
                    audibleMessageUrl = data?.audibleMessages?.connectingMessage?.audioUrl
                    playAudibleMessage(call, audibleMessageUrl)
                }
                override fun onError() {
                    Logger.warn("Couldn't get audible message data")
                    playAudibleMessage(call, audibleMessageUrl)
                }
            })
    }
     /**
      * For a voicemail call, the id is adopted and the transport disconnected. The transport's
      * Disconnected callback then marks the recording finished. The session is cleared only for
      * the exact disconnect-request detail. Other calls are disconnected and finished with the
      * reason. Uploads and pending smart actions are reset in every case.
      */
     internal fun endCall(reason: CallFailReason, detail: String?) {
        Logger.warn("Call ended. Reason: %s Detail: %s", reason.name, detail ?: "Unknown")

        val currentCall = callManager?.currentCall

        if (currentCall != null && currentCall.isVoicemail) {
            if (voicemailCallId < currentCall.id) {
                voicemailCallId = currentCall.id
            }

            callTransport?.disconnect()
            if (!detail.isNullOrEmpty() && detail == "SDK receives disconnect request") {
                SessionManagerUtil.clearSession()
            }
        } else if (callManager?.currentCall != null) {
            callTransport?.disconnect()
            callManager?.finishCurrentCall(reason, detail, null)
        }
        uploadRepository.reset()
        SmartActionManager.clearPendingSmartActions()
    }

    /**
     * Unrecognised failure reasons fall back to the unknown-error text.
     */
    private fun getFailureMessage(reason: FailureReason): String {
        val message = when (reason) {
            FailureReason.GENERIC_FAILURE -> R.string.ujet_error_call_twilio
            FailureReason.CONNECTION_FAILURE -> R.string.ujet_error_call_connection
            FailureReason.TRANSPORT_FAILURE -> R.string.ujet_error_insufficient_data_connectivity
            else -> R.string.ujet_error_call_unknown
        }

        return getString(message)
    }

    /**
     * Rating is turned off before ending. The detail string matches the one endCall checks before
     * clearing the session.
     */
    override fun onEndCommunication() {
        localRepository.rateRepository.setShouldRate(false)
        endCall(CallFailReason.EndUserCanceled, "SDK receives disconnect request")
    }

    override fun onCloseSdk() {
        endCall(CallFailReason.EndUserCanceled, "SDK interrupted")
    }

    /**
     * Network loss and recovery are only forwarded to the call screen through onMute and onHangUp.
     */
    private fun onNetworkDisconnected() {
        Logger.warn("Network disconnected")

        callListener?.onMute()
    }

    private fun onNetworkReconnected() {
        Logger.debug("Network reconnected")

        callListener?.onHangUp()
    }

    /**
     * Smart actions count the call as visible whenever a notification would be shown.
     */
    override fun isVisible() = shouldShowNotification()

    override fun getFragmentManager(): FragmentManager? {
        return callListener?.fragmentHost
    }

    override fun showMessage(message: String) {}

    /**
     * Smart-action toasts appear as the ongoing-call notification.
     */
    override fun showToast(message: String) {
        callNotificationManager?.run {
            showNotification(NOTIFICATION_ONGOING_CALL, message)
        }
    }

    override fun showDialog(sessionCode: String, deviceId: String) { }

    override fun dismiss() {
        callListener?.onBackPressed()
    }

    override fun getView(): View? {
        return callListener?.callView
    }

    override fun getCoBrowseUI(): CoBrowseUI? {
        return callListener?.coBrowseUi
    }

    private suspend fun checkForCommunication() {
        delay(5000)

        if (audioManager?.mode == AudioManager.MODE_IN_CALL) {
            handleCallInterrupted()
        } else checkCommunicationJob = launchMain {
            checkForCommunication()
        }

    }

    companion object {
        private const val DEFAULT_ID = 0

        const val INTENT_EXTRA_MENU_ID = "menu_id"
        const val INTENT_EXTRA_VOICEMAIL_REASON = "voicemail_reason"
        const val INTENT_EXTRA_DEFLECTED_TO_VOICEMAIL = "deflected_to_voicemail"

        private const val INTENT_EXTRA_CALL_ID = "call_id"

        /**
         * The voicemail state values are ordered, and the default shares the value 0 with
         * DEFAULT_ID.
         */
        private const val DEFAULT_VALUE = 0
        private const val VOICEMAIL_STATE_CREATED = 1
        private const val VOICEMAIL_STATE_CONNECTING = 2
        private const val VOICEMAIL_STATE_CONNECTED = 3
        private const val VOICEMAIL_STATE_RECORDED = 4

        private const val NOTIFICATION_ONGOING_CALL = 100011
        private const val NOTIFICATION_FOREGROUND_CALL = 100012

        private const val KEY_ERROR_REASON = "error_reason"
        private const val KEY_ERROR_CODE = "error_code"
        private const val KEY_ERROR_MESSAGE = "error_message"

        private const val EXTRA_UJET_MESSAGE = "ujet_message_extra"
        private const val EXTRA_UJET_MENU_ID = "ujet_menu_id"

        private const val BROADCAST_CLOSE_SDK = "co.lorbemex.broadcast.close_sdk"

        private const val IS_DAP_WITH_PREFERRED_CHANNEL_ENABLED = "is_dap_with_preferred_channel_enabled"
        private fun createPushEventProvider(): CallPushEventProvider {
            return CallPushEventProviderImpl()
        }

        /**
         * The API 31 and later counterpart of the OFFHOOK check. Entering MODE_IN_CALL ends the
         * VoIP call.
         */
        private fun onModeChanged(callService: UjetCallService, mode: Int) {
            if (mode == AudioManager.MODE_IN_CALL) {
                callService.handleCallInterrupted()
            }
        }

        private fun createModeChangedListener(callService: UjetCallService):
            AudioManager.OnModeChangedListener {
            return AudioManager.OnModeChangedListener { onModeChanged(callService, it) }
        }

        private fun getTelephonyManager(callService: UjetCallService): TelephonyManager? =
            callService.applicationContext.getSystemService(Context.TELEPHONY_SERVICE)
                    as?
                    TelephonyManager


        /**
         * Both event types carry menu data from the call plus the context's menu key, the call id
         * and the end user identifier. Only SessionEnded adds the agent's display name and the
         * reason. Duration is passed through as given.
         */
        private fun createSessionEventData(
            service: UjetCallService,
            type: UjetEventType,
            call: Call,
            duration: String?,
            reason: String?
        ): SessionEventData {
            if (type == UjetEventType.SessionEnded) {
                val completedBy = call.endUser
                val agent = call.agent
                return SessionEventData(
                    MenuData(
                        call.menuId.toString(),
                        call.menuName,
                        call.menuPath,
                        service.ujetContext.menuKey
                    ),
                    "call",
                    call.id.toString(),
                    completedBy?.identifier,
                    0,
                    0,
                    agent?.displayName,
                    reason,
                    duration,
                    service.ujetContext.sessionData
                )
            } else {
                val user = call.endUser
                return SessionEventData(
                    MenuData(
                        call.menuId.toString(),
                        call.menuName,
                        call.menuPath,
                        service.ujetContext.menuKey
                    ),
                    "call",
                    call.id.toString(),
                    user?.identifier,
                    0,
                    0,
                    null,
                    null,
                    duration,
                    service.ujetContext.sessionData
                )
            }
        }

        /**
         * Starts the service as a foreground service with only menu extras. With a positive
         * menuId, onStartCommand takes the create-call branch.
         */
        fun startCallService(context: Activity, menuId: Int,
                             voicemailReason: String?, deflectedToVoicemail: Boolean) {
            val intent = Intent(context, UjetCallService::class.java)
            intent.putExtra(INTENT_EXTRA_MENU_ID, menuId)
            intent.putExtra(INTENT_EXTRA_VOICEMAIL_REASON, voicemailReason)
            intent.putExtra(INTENT_EXTRA_DEFLECTED_TO_VOICEMAIL, deflectedToVoicemail)

            ContextCompat.startForegroundService(context, intent)
        }
    }
}
