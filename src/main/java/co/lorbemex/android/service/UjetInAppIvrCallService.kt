/*
 * Keeps an in-app IVR call running as a foreground service and ends it when any of several sources
 * report that the call is over. onCreate starts collecting push events when push is allowed,
 * watches the device call state, and posts a foreground notification. It then loads the stored
 * call arguments, whose call id starts a first fetch of the call and a polling timer. Push events,
 * polling, the telephony idle state and network changes all lead into the companion helpers. These
 * either refresh the stored call or call endCall, which clears the session and stops the service;
 * onDestroy undoes what onCreate registered.
 */
package co.lorbemex.android.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import co.lorbemex.android.R
import co.lorbemex.android.UjetRequestListener
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.EmptyApiCallback
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.TaskCallbackWrapper
import co.lorbemex.android.api.request.VerifiableRequest
import co.lorbemex.android.app.call.inappivr.incall.InAppIvrCallStateListener
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.execute
import co.lorbemex.android.clean.domain.inappivrcall.usecase.GetInAppIvrCallArgs
import co.lorbemex.android.clean.domain.inappivrcall.usecase.InvalidateInAppIvrCallArgs
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.common.util.ApplicationUtil
import co.lorbemex.android.common.util.SessionManagerUtil
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.push.inappivrcall.BargedCall
import co.lorbemex.android.push.inappivrcall.CallStatusChanged
import co.lorbemex.android.push.inappivrcall.CallTransferred
import co.lorbemex.android.push.inappivrcall.IVRCallPushEventProvider
import co.lorbemex.android.push.inappivrcall.IVRCallPushEventProviderImpl
import co.lorbemex.android.push.inappivrcall.ParticipantLeft
import co.lorbemex.android.receiver.NetworkConnectionReceiver
import co.lorbemex.android.service.common.MediaUploader
import co.lorbemex.android.service.inappivrcall.InAppIvrCallNotificationManager
import co.lorbemex.android.smartaction.SmartActionListener
import co.lorbemex.android.smartaction.data.VerificationType
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.manager.VerificationManager
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch

/**
 * Service that handles UJET in-app IVR calling.
 */
internal class UjetInAppIvrCallService : UjetCommunicationService(),
    SmartActionListener {

    /**
     * Built on first access. The only access is inside the push collection in onCreate, so it is
     * never created when push notifications are not allowed.
     */
    private val pushEventProvider: IVRCallPushEventProvider by lazy {
        createPushEventProvider()
    }

    /**
     * Null when the system service is not a TelephonyManager. Every use goes through a safe call,
     * so registering and unregistering the call-state listener are then silently skipped.
     */
    private val telephonyManager: TelephonyManager? by lazy {
        getTelephonyManager(this)
    }

    /**
     * Only logs the counts. It is handed to SmartActionManager.initializePushEvents, which happens
     * only when push notifications are allowed.
     */
    private val mediaUploadListener = object : MediaUploader.MediaUploadListener {
        override fun onUploadStart(mediaFiles: Array<out MediaFile>) {
            Logger.e("Start uploading %d media files", mediaFiles.size)
        }

        override fun onUploadComplete(
            successMediaFiles: Array<out MediaFile>,
            failedMediaFiles: Array<out MediaFile>
        ) {
            Logger.e(
                "%d files uploaded, %d files failed",
                successMediaFiles.size,
                failedMediaFiles.size
            )
        }
    }

    /**
     * At most one of these two listeners is set. The choice depends on SDK level 31, and neither
     * is set when phone-state reading is ignored; onDestroy repeats the same checks to pick which
     * one to unregister.
     */
    private var phoneStateListener: PhoneStateListenerDelegate? = null
    private var telephonyCallStateListener: CallStateListener? = null
    /**
     * Assigned from outside this class. Every call into it is null-safe, so call-ready,
     * connectivity and UI requests made before it is attached are dropped.
     */
    internal var inAppIvrCallStateListener: InAppIvrCallStateListener? = null
    private var notificationManager: InAppIvrCallNotificationManager? = null
    // The id of the current in-app ivr call
    private var callId = CALL_ID_NONE
    /**
     * Created at most once, in handleCallArgs behind a null check, and cancelled and cleared in
     * onDestroy.
     */
    private var updateTimer: Timer? = null
    private var useCaseHandler: UseCaseHandler? = null
    /**
     * Built in onCreate but run only in onDestroy, to invalidate the stored call arguments once
     * the service goes away.
     */
    private var invalidateCallArgs: InvalidateInAppIvrCallArgs? = null
    private var networkConnectionReceiver: NetworkConnectionReceiver? = null

    override fun onCreate() {
        super.onCreate()

        if (Configuration.getInstance().allowsPushNotifications) {
            val coroutineScope = lifecycleScope
            coroutineScope.launch {
                // Collection restarts whenever the lifecycle reaches CREATED and is cancelled when
                // it drops below that state, so it ends when the service is destroyed.
                repeatOnLifecycle(
                    Lifecycle.State.CREATED
                ) {
                    pushEventProvider.events.collect { event ->
                        when (event) {
                            is ParticipantLeft,
                            is BargedCall,
                            is CallTransferred,
                            is CallStatusChanged -> {
                                // Each of the four event kinds only supplies a call id. The whole
                                // call is fetched again so refreshCallState works from server
                                // state, and a failed fetch only logs without ending the call.
                                val callId = event.callId
                                apiManager.getCall(
                                    callId,
                                    TaskCallbackWrapper(
                                        object : TaskCallback<Call> {
                                            override fun onTaskSuccess(result: Call) {
                                                refreshCallState(this@UjetInAppIvrCallService, result)
                                            }

                                            override fun onTaskFailure() {
                                                Logger.w(
                                                    "Failed to get " +
                                                        "the ongoing call: $callId"
                                                )
                                            }
                                        }
                                    )
                                )
                            }
                            // The push gave no IVR call event.
                            null -> Unit
                        }
                    }
                }
            }

            // Initialize smart actions for this service
            SmartActionManager.initializePushEvents(
                this,
                lifecycleScope,
                this,
                mediaUploadListener
            )
        }

        // Watch the device call state unless turned off by configuration
        if (!Configuration.getInstance().ignoreReadPhoneStatePermission) {
            if (Build.VERSION.SDK_INT >= 31) {
                telephonyCallStateListener =
                    CallStateListener()
                // Callbacks arrive on the main executor, so handleCallState and any endCall it
                // triggers run on the main thread.
                telephonyManager?.registerTelephonyCallback(
                    applicationContext.mainExecutor,
                    telephonyCallStateListener ?: return
                )
            } else {
                @Suppress("DEPRECATION")
                phoneStateListener = PhoneStateListenerDelegate()

                @Suppress("DEPRECATION")
                telephonyManager?.listen(
                    phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE
                )
            }
        }

        notificationManager = InAppIvrCallNotificationManager(this)

        // Clean up a previous notification
        notificationManager?.cancelNotification(10003)

        // Show the foreground notification
        val notificationManager = notificationManager
        if (notificationManager != null && !notificationManager.isForeground) {
            val foregroundNotification = notificationManager.createNotificationBuilder(
                "ujet_support_call_channel"
            )
                .setContentTitle(ApplicationUtil.getAppLabel(notificationManager.context))
                .setContentText(notificationManager.context.getString(R.string.ujet_incall_connecting))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ujet_ic_call_white_img)
                .setContentIntent(
                    notificationManager.createPendingIntent(10004)
                )
                .setCategory(Notification.CATEGORY_CALL)
                .build()

            // Only above API 33 is the microphone foreground service type passed. API 33 and below
            // use the two-argument overload.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                notificationManager.service.startForeground(
                    10004,
                    foregroundNotification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } else {
                notificationManager.service.startForeground(
                    10004,
                    foregroundNotification
                )
            }
            Logger.d("Start InAppIvrCallService as a foreground")
            // onDestroy reads this flag before it cancels notification 10004 and leaves the
            // foreground.
            notificationManager.isForeground = true
        }

        useCaseHandler = Injection.provideUseCaseHandler()
        invalidateCallArgs = InvalidateInAppIvrCallArgs(
            Injection.provideInAppIvrCallRepository(
                this
            )
        )
        val getCallArgs = GetInAppIvrCallArgs(Injection.provideInAppIvrCallRepository(this))
        // On success handleCallArgs sets callId and starts polling. On failure handleCallNotFound
        // clears the session and stops the service.
        useCaseHandler?.execute(
            getCallArgs,
            GetInAppIvrCallArgs.RequestValues(),
            { handleCallArgs(this, it) },
            { handleCallNotFound(this) }
        )

        // Losing the network only shows a connectivity dialog through the listener and never ends
        // the call; reconnecting hides the dialog.
        networkConnectionReceiver = NetworkConnectionReceiver(
            onNetworkConnectionLostAction = { onNetworkDisconnected(this) },
            onNetworkConnectionAvailable = { onNetworkReconnected(this) }
        )
        networkConnectionReceiver?.register(this)

        Logger.d("Initialized in-app ivr call service")
    }

    override fun onDestroy() {
        Logger.d("Destroyed in-app ivr call service")

        // Cancelling first stops any further polling ticks from calling endCall while teardown
        // runs.
        updateTimer?.cancel()
        updateTimer = null

        invalidateCallArgs?.let {
            useCaseHandler?.execute(it, InvalidateInAppIvrCallArgs.RequestValues())
        }

        // Clean up active call
        localRepository.call = null

        // When endCall started this shutdown, it has already notified and cleared the listener, so
        // the listener is not told twice.
        inAppIvrCallStateListener?.onCallEnded()
        inAppIvrCallStateListener = null

        // Remove the phone state listener
        if (!Configuration.getInstance().ignoreReadPhoneStatePermission) {
            if (Build.VERSION.SDK_INT >= 31) {
                telephonyCallStateListener?.let {
                    telephonyManager?.unregisterTelephonyCallback(it)
                }
                telephonyCallStateListener = null
            } else {
                @Suppress("DEPRECATION")
                telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
                phoneStateListener = null
            }
        }

        // Remove the on-going call and foreground service
        notificationManager?.apply {
            // 10003 is the id showToast posts under, so any leftover message is removed along with
            // the sticky call notification.
            cancelNotification(10003)

            if (isForeground) {
                Logger.d("Hide sticky call notification")
                (context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager?)
                    ?.cancel(10004)
                // Passing true also removes the foreground notification. The explicit cancel of
                // 10004 just before it covers the same notification.
                service.stopForeground(true)
                isForeground = false
            }
        }

        notificationManager = null

        networkConnectionReceiver?.unregister(this)
        networkConnectionReceiver = null

        // Cleared after the notification teardown so no session outlives the service.
        SessionManagerUtil.sessionInstance = null

        // Clean up any resources used by the SmartAction manager
        SmartActionManager.release()

        // super runs last so the lifecycle-bound push collection is still active while the cleanup
        // above happens.
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // If the system kills the service it is not recreated, so the call is reloaded only when
        // the service is started explicitly again.
        return START_NOT_STICKY
    }

    override fun showToast(message: String) {
        // Every message is posted under id 10003, the same id that onCreate and onDestroy cancel.
        notificationManager?.showNotification(
            10003,
            message
        )
    }

    override fun getView(): View? = null

    override fun getFragmentManager(): androidx.fragment.app.FragmentManager? {
        return inAppIvrCallStateListener?.getFragmentManager()
    }

    override fun getCoBrowseUI(): CoBrowseUI? {
        return inAppIvrCallStateListener?.getCoBrowseUI()
    }

    override fun dismiss() {
        // Does nothing when no listener is attached.
        inAppIvrCallStateListener?.startBiometricsVerification()
    }

    override fun onEndCommunication() {
        // Unlike onCloseSdk, ending the communication first marks the call as not ratable.
        localRepository.rateRepository.setRatable(false)
        endCall()
    }

    override fun onCloseSdk() {
        endCall()
    }

    /**
     * Handle end of in-app ivr call.
     */
    private fun endCall() {
        // stopSelf leads to onDestroy, which runs the rest of the teardown. The listener is
        // notified and cleared here so onDestroy does not notify it again.
        Logger.d("Ended in-app ivr call")

        SessionManagerUtil.clearSession()
        stopSelf()

        inAppIvrCallStateListener?.onCallEnded()
        inAppIvrCallStateListener = null
    }

    override fun showDialog(sessionCode: String, deviceId: String) {
        // no-op
    }

    override fun isVisible(): Boolean {
        // False only when the app is in the foreground and UjetInAppIvrActivity is running; any
        // other combination returns true.
        return !ApplicationUtil.isAppInForeground(this) ||
            !UjetInternal.isAnyActivityRunning(UjetInAppIvrActivity::class.java)
    }

    override fun showMessage(message: String) {
        // no-op
    }

    /**
     * Runs on the Timer's own background thread, right away and then every 5000 ms.
     */
    private inner class InAppIvrCallUpdateTask : TimerTask() {
        override fun run() {
            // Ticks before handleCallArgs has set an id do nothing.
            if (callId == CALL_ID_NONE) {
                return
            }

            apiManager.getCall(
                callId,
                object : EmptyApiCallback<Call>() {
                    override fun onResponse(
                        request: HttpRequest,
                        response: ApiResponse<Call>
                    ) {
                        // Only a 200 response with an ended status ends the call. Other statuses,
                        // a null body or a null status are ignored, and the next tick tries again.
                        if (response.statusCode == 200) {
                            response.body?.let {
                                val callStatus: CallStatus? = it.callStatus
                                if (callStatus != null && callStatus.isEnded) {
                                    endCall()
                                }
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Used below SDK 31 instead of TelephonyCallback.
     */
    private inner class PhoneStateListenerDelegate : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            handleCallState(this@UjetInAppIvrCallService, state)
        }
    }

    private inner class CallStateListener :
        TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            handleCallState(this@UjetInAppIvrCallService, state)
        }
    }

    companion object {

        /**
         * Marks that no call id has been set; handleCallArgs treats an id of 0 as a missing call.
         */
        private const val CALL_ID_NONE = 0

        private fun createPushEventProvider(): IVRCallPushEventProvider {
            return IVRCallPushEventProviderImpl()
        }

        private fun getTelephonyManager(context: UjetInAppIvrCallService): TelephonyManager? {
            // Looked up through the application context rather than the service itself.
            val service = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE)
            return if (service is TelephonyManager) {
                service
            } else {
                null
            }
        }

        private fun handleCallState(context: UjetInAppIvrCallService, state: Int) {
            // Only CALL_STATE_IDLE is acted on; ringing and off-hook are ignored.
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    val service = context.getSystemService(Context.AUDIO_SERVICE)
                    val audioManager = if (service is AudioManager) service else null
                    // Example: a phone call ends and the state becomes IDLE. If the audio mode is
                    // still MODE_IN_CALL or MODE_IN_COMMUNICATION, the IVR call stays up. Any
                    // other mode, or a null mode when no AudioManager is available, ends it.
                    when (audioManager?.mode) {
                        AudioManager.MODE_IN_COMMUNICATION,
                        AudioManager.MODE_IN_CALL -> {
                            // A call or communication is still ongoing
                        }

                        else -> {
                            Logger.d(
                                "Call ended: No ongoing communications"
                            )
                            context.endCall()
                        }
                    }
                }
            }
        }

        private fun refreshCallState(context: UjetInAppIvrCallService, call: Call) {
            val callStatus: CallStatus? = call.callStatus
            // An ended call stops the service and skips the storing, verification and rating steps
            // below.
            if (callStatus != null && callStatus.isEnded) {
                context.endCall()
                return
            }

            val currentCall = context.localRepository.call
            // The stored call is replaced only when none is stored or the ids differ. The
            // UjetRequestListener check only logs and changes nothing.
            if (currentCall == null || currentCall.id != call.id) {
                context.localRepository.call = call
                val application = context.application
                if (application !is UjetRequestListener) {
                    Logger.d("doesn't have callback")
                }
            }

            // Tell the server whether the user can be verified on this device
            val verificationManager = VerificationManager(context.applicationContext)

            // Biometrics are checked first, then a device credential intent. The server gets only
            // a boolean, so BIOMETRICS and KEYGUARD both send true and only NONE sends false.
            val verificationType = when {
                verificationManager.isBiometricAvailable() -> {
                    // Biometrics are available on device
                    VerificationType.BIOMETRICS
                }

                verificationManager.createCredentialIntent() != null -> {
                    // Credentials are available on device
                    VerificationType.KEYGUARD
                }

                else -> {
                    VerificationType.NONE
                }
            }

            context.apiManager.sendVerificationCapabilities(
                call.id,
                VerifiableRequest(verificationType != VerificationType.NONE),
                object : EmptyApiCallback<String>() {
                    override fun onResponse(
                        request: HttpRequest,
                        response: ApiResponse<String>
                    ) {
                        // Called in onResponse whatever the status code, so the listener is told
                        // the call is ready even when the request was rejected.
                        context.inAppIvrCallStateListener?.onCallReady()
                    }
                }
            )

            call.let {
                // Saved again on every refresh, so the rating repository always holds the latest
                // fetched call.
                context.localRepository.rateRepository.saveCall(it)
            }

            // Runs on every refresh that is not ended, including refreshes triggered by push
            // events.
            SmartActionManager.sendPendingResults(call)
            context.inAppIvrCallStateListener?.logAgentNames()
        }

        private fun handleCallArgs(
            context: UjetInAppIvrCallService,
            responseValue: GetInAppIvrCallArgs.ResponseValue
        ) {
            val args = responseValue.args
            // No stored arguments or an id of 0 means there is no call to run, so the session is
            // cleared and the service stops.
            if (args == null || args.id == CALL_ID_NONE) {
                Logger.w("Call id not exists")
                SessionManagerUtil.clearSession()
                context.stopSelf()
                return
            }

            // Initialize the current call id first
            val callId = args.id
            if (callId == CALL_ID_NONE) {
                Logger.w("Call id should be not zero")
                return
            }

            // The polling task reads this field, so it must be set before the timer is scheduled
            // below.
            context.callId = callId
            Logger.d("Set the call id to %d", callId)

            // Load call information
            context.apiManager.getCall(
                callId,
                TaskCallbackWrapper(
                    object : TaskCallback<Call> {
                        override fun onTaskSuccess(result: Call) {
                            refreshCallState(context, result)
                        }

                        override fun onTaskFailure() {
                            // A failed first fetch ends the call, while a failed fetch after a
                            // push event only logs.
                            context.endCall()
                        }
                    }
                )
            )

            // The null check means a repeated handleCallArgs reuses the running timer instead of
            // starting a second one; the delay is 0 ms and the period 5000 ms.
            if (context.updateTimer == null) {
                context.updateTimer = Timer()
                context.updateTimer?.schedule(
                    context.InAppIvrCallUpdateTask(),
                    0L,
                    5000L
                )
            }
        }

        private fun handleCallNotFound(context: UjetInAppIvrCallService) {
            // Matches the no-arguments path in handleCallArgs: clear the session and stop without
            // contacting the server.
            Logger.w("In-app IVR call doesn't exist")
            SessionManagerUtil.clearSession()
            context.stopSelf()
        }

        private fun onNetworkDisconnected(context: UjetInAppIvrCallService) {
            Logger.w("Network disconnected")
            // Only the dialog changes. Polling keeps running and its failed requests are ignored
            // until the network returns.
            context.inAppIvrCallStateListener?.showConnectivityDialog()
        }

        private fun onNetworkReconnected(context: UjetInAppIvrCallService) {
            // Nothing is fetched again here; the next polling tick or push event brings the call
            // state up to date.
            Logger.d("Network reconnected")
            context.inAppIvrCallStateListener?.hideConnectivityDialog()
        }
    }
}
