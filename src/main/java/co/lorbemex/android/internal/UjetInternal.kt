/*
 * Holds the process-wide state behind the SDK's public entry points. init wraps the host
 * Application as the request listener, loads configuration and logging, registers activity
 * lifecycle tracking and sets up the push and smart-action managers, and only then marks the
 * object initialized. Most later calls (setOptions, start, status, disconnect, hideSDK) first go
 * through checkInitialized, which returns the Application or throws UjetException. The lifecycle
 * callbacks keep a list of live activity classes and weak references to the last resumed SDK
 * activity and host activity, which hideSDK, lastActivity and the isAny...Running checks read.
 * Status is worked out on demand from whichever communication service is running.
 */
package co.lorbemex.android.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.lorbemex.android.CoBrowseAlertProvider
import co.lorbemex.android.R
import co.lorbemex.android.UjetCustomData
import co.lorbemex.android.UjetErrorCallback
import co.lorbemex.android.UjetErrorListener
import co.lorbemex.android.UjetEventListener
import co.lorbemex.android.UjetEventType
import co.lorbemex.android.UjetOption
import co.lorbemex.android.UjetRequestListener
import co.lorbemex.android.UjetResponseCallback
import co.lorbemex.android.UjetStartOptions
import co.lorbemex.android.UjetStatus
import co.lorbemex.android.UjetWebFormListener
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity
import co.lorbemex.android.app.call.incall.UjetCallActivity
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.common.UjetException
import co.lorbemex.android.common.util.ServiceUtil
import co.lorbemex.android.common.util.SessionManagerUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.libs.logger.LoggerPrinter
import co.lorbemex.android.managers.PushManager
import co.lorbemex.android.modulemanager.ModuleManager
import co.lorbemex.android.modulemanager.entrypoints.cobrowse.Cobrowse
import co.lorbemex.android.push.PushEventProviderImpl
import co.lorbemex.android.service.UjetCallService
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.android.service.UjetCommunicationService
import co.lorbemex.android.service.UjetInAppIvrCallService
import co.lorbemex.android.service.common.MediaUploader
import co.lorbemex.android.smartaction.factory.SmartActionsFactory
import co.lorbemex.android.smartaction.helper.SmartActionResultsDelegate
import co.lorbemex.android.smartaction.manager.SmartActionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

import java.io.File
import java.lang.ref.WeakReference

internal object UjetInternal {
    /**
     * Each listener below stays null until the host registers one through the setter methods at
     * the end of this object, and readers call it with a safe call such as
     * ujetEventListener?.onEvent.
     */
    var ujetEventListener: UjetEventListener? = null
        private set

    @JvmStatic
    var ujetErrorListener: UjetErrorListener? = null
        private set

    @JvmStatic
    var ujetWebFormListener: UjetWebFormListener? = null
        private set

    @JvmStatic
    var cobrowseAlertProvider: CoBrowseAlertProvider? = null
        private set

    @JvmStatic
    var ujetErrorCallback: UjetErrorCallback? = null
        private set

    /**
     * Set to true only as the last step of init, so a first init that throws partway through
     * leaves it false and checkInitialized keeps throwing.
     */
    private var isInitialized = false

    /**
     * Held weakly so this singleton does not keep a stopped service or a finished activity alive;
     * the getters return null once the object is collected.
     */
    private var communicationServiceReference: WeakReference<UjetCommunicationService>? = null
    private var lastActivityReference: WeakReference<Activity>? = null
    private var currentUjetActivityReference: WeakReference<Activity>? = null
    /**
     * Classes of activities created and not yet destroyed. Each instance adds one entry and
     * removal drops only the first match, so two live instances of one class give two entries
     * until both are destroyed.
     */
    private val activityList = arrayListOf<Class<out Activity>>()

    /**
     * Assigned in init; reading it earlier throws UninitializedPropertyAccessException, which is
     * why checkInitialized and isUjetInitialized test isInitialized before touching it.
     */
    private lateinit var ujetRequestListener: UjetRequestListenerWrapper

    /**
     * Returns the Application instead of a flag so callers get a Context in one step. The second
     * throw covers an init that completed but whose wrapper's applicationReference now yields
     * null.
     */
    @Synchronized
    private fun checkInitialized(): Application {
        if (!isInitialized) {
            throw UjetException(
                "UJET has not been initialized. Make sure to initialize UJET SDK in Application.onCreate"
            )
        }

        return ujetRequestListener.applicationReference.get() ?: throw UjetException(
            "UJET has not been initialized. Make sure to initialize UJET SDK in Application.onCreate"
        )
    }

    @JvmStatic
    @Synchronized
    fun init(application: Application, ujetOption: UjetOption): Boolean {
        // The Application itself becomes the wrapped request listener, so the check runs before
        // anything else is configured.
        if (application !is UjetRequestListener) {
            throw UjetException("Please implement UjetRequestListener in your Application class")
        }

        // Can throw IllegalArgumentException when a license key is given but the Cobrowse module
        // cannot be loaded; init then stops before any other state changes.
        configureCoBrowse(ujetOption)

        ujetRequestListener = UjetRequestListenerWrapper(application)

        val ujetConfig = Configuration.load(application, ujetOption)
        // The level is set before a new printer is installed and initialized; setOptions repeats
        // this sequence so changed options replace the printer.
        Logger.logLevel = ujetConfig.logLevel
        LoggerPrinter().also {
            Logger.printer = it
            it.init()
        }

        // Clear the stored outgoing call preferences
        application.applicationContext.getSharedPreferences(
            "co.lorbemex.android.outgoing_call",
            Context.MODE_PRIVATE
        ).edit().clear().apply()

        // Unregistering before registering leaves one registration of this callback object even
        // when init runs again, and the list is emptied so it only holds activities created from
        // now on.
        activityList.clear()
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)

        Logger.d("Succeed to initialize UJET")

        // The current default handler is wrapped only if it is not already ours, so repeated init
        // calls never chain the handler onto itself. The previous handler is kept in the wrapper
        // so setOptions can put it back.
        if (ujetConfig.uncaughtExceptionHandlerEnabled) {
            val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
            if (oldHandler is UjetUncaughtExceptionHandler) {
                Logger.i("UncaughtExceptionHandler is already installed")
            } else {
                Thread.setDefaultUncaughtExceptionHandler(
                    UjetUncaughtExceptionHandler(application, oldHandler)
                )
            }
        }

        // Managers are set up before isInitialized flips, so nothing passing checkInitialized can
        // see them unset.
        initializeAllManagers(application)

        isInitialized = true

        return isInitialized
    }

    @JvmStatic
    @Synchronized
    fun setOptions(ujetOption: UjetOption) {
        val app = checkInitialized()

        configureCoBrowse(ujetOption)

        val ujetConfig = Configuration.load(app, ujetOption)
        Logger.logLevel = ujetConfig.logLevel
        LoggerPrinter().also {
            Logger.printer = it
            it.init()
        }

        if (ujetConfig.uncaughtExceptionHandlerEnabled) {
            val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
            if (oldHandler is UjetUncaughtExceptionHandler) {
                Logger.i("UncaughtExceptionHandler is already installed")
            } else {
                Thread.setDefaultUncaughtExceptionHandler(
                    UjetUncaughtExceptionHandler(app, oldHandler)
                )
            }
        } else {
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            if (handler is UjetUncaughtExceptionHandler) {
                Logger.i("Uninstalling UjetUncaughtExceptionHandler")
                Thread.setDefaultUncaughtExceptionHandler(handler.oldHandler)
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun start(ujetStartOptions: UjetStartOptions) {
        // Despite the name this is the Application returned by checkInitialized; if it is not a
        // UjetRequestListener, a Toast is shown and nothing starts.
        val activityContext = checkInitialized()
        if (activityContext !is UjetRequestListener) {
            Toast.makeText(
                activityContext,
                R.string.ujet_error_ujet_sign_payload_listener_not_implemented_android,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val context = activityContext.applicationContext

        // Every start option is written into the context from Injection.provideUjetContext before
        // UjetActivity launches, and isStartHandled is reset to false for this start.
        val ujetContext = Injection.provideUjetContext(context)
        ujetContext.menuKey = ujetStartOptions.menuKey
        ujetContext.ivrPhoneNumber = ujetStartOptions.ivrPhoneNumber
        ujetContext.ticketId = ujetStartOptions.ticketId
        ujetContext.customData = ujetStartOptions.unsignedCustomData
        ujetContext.setSkipSplash(ujetStartOptions.isSkipSplash)
        ujetContext.preferredChannel = ujetStartOptions.preferredChannel
        ujetContext.isStartHandled = false

        UjetActivity.startWithIvrMode(activityContext, ujetStartOptions.isIvrMode)
    }

    @JvmStatic
    @Synchronized
    fun start(
        menuKey: String?,
        customData: UjetCustomData?,
        ivrPhoneNumber: String?,
        ivrMode: Boolean,
        skipSplash: Boolean
    ) {
        // This overload writes only the menu key, IVR number, custom data and skip-splash flag;
        // ticketId, preferredChannel and isStartHandled keep whatever values the context already
        // holds.
        val activityContext = checkInitialized()
        if (activityContext !is UjetRequestListener) {
            Toast.makeText(
                activityContext,
                R.string.ujet_error_ujet_sign_payload_listener_not_implemented_android,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val context = activityContext.applicationContext

        val ujetContext = Injection.provideUjetContext(context)
        ujetContext.ivrPhoneNumber = ivrPhoneNumber
        ujetContext.menuKey = menuKey
        ujetContext.customData = customData
        ujetContext.setSkipSplash(skipSplash)

        UjetActivity.startWithIvrMode(activityContext, ivrMode)
    }

    @JvmStatic
    fun clearUserData() {
        val app = checkInitialized()
        val context = app.applicationContext
        SessionManagerUtil.clearUserData(context)

        clearUjetScope()
    }

    @JvmStatic
    fun disconnect(responseCallback: UjetResponseCallback?) {
        val app = checkInitialized()
        val context = app.applicationContext
        Logger.e("End communication request received")
        // The callback is stored before either branch so whichever path ends the session can reach
        // it through SessionManagerUtil.
        SessionManagerUtil.responseCallback = responseCallback
        // The end-communication intent is sent only while status is not None; with nothing
        // running there is nothing to end, so the callback is answered at once.
        if (status != UjetStatus.None) {
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("co.lorbemex.broadcast.end_communication"))
        } else {
            SessionManagerUtil.clearSession()
        }
    }

    private fun clearUjetScope() {
        // Builds a scope on Dispatchers.Default and cancels it straight away; nothing is launched
        // in it here.
        val scope = CoroutineScope(Job() + Dispatchers.Default)
        scope.cancel()
    }

    @JvmStatic
    @Synchronized
    fun canHandlePush(pushEventData: MutableMap<String, String>): Boolean {
        // Before init this returns false instead of throwing, so a push handler can call it at any
        // time.
        if (!isUjetInitialized()) return false

        // The elvis fallback only runs when ujet_noti_type is absent. An empty ujet_noti_type is
        // non-null, so noti_type is not consulted and takeUnless turns the empty string into null,
        // giving false.
        val notiType = pushEventData["ujet_noti_type"] ?: pushEventData["noti_type"]

        if (notiType
            ?.takeUnless { it.isEmpty() }
            ?.let {
                // Example: {"noti_type": "chat_message"} has no ujet_noti_type, falls back to
                // "chat_message", matches the "chat_" prefix, is forwarded to
                // PushEventProviderImpl and returns true; "promo" matches nothing and returns
                // false.
                it.startsWith("call_") ||
                        it == "connect_call" ||
                        it == "participant_left" ||
                        it.startsWith("chat_") ||
                        it == "custom" ||
                        it.startsWith("request_") ||
                        it == "transferred" ||
                        it == "barge" ||
                        it == "test" ||
                        it == "cobrowse"
            } == true
        ) {
            PushEventProviderImpl.onPushMessage(pushEventData)
            return true
        }

        return false
    }

    @Synchronized
    private fun isUjetInitialized(): Boolean {
        // Same test as checkInitialized but answers false instead of throwing; the &&
        // short-circuit keeps the lateinit property from being read before init.
        return isInitialized && ujetRequestListener.applicationReference.get() != null
    }

    private fun initializeAllManagers(application: Application) {
        clearUjetScope()

        // Initialize push manager
        val context: Context = application.applicationContext
        PushManager.init(context)

        // Initialize Smart action manager
        val smartActionsFactory = SmartActionsFactory

        // SmartActionManager's fields are set first and then read back below, so
        // SmartActionResultsDelegate and its MediaUploader share the same repository and API
        // manager instances.
        SmartActionManager.apply {
            uploadRepository = Injection.provideUploadRepository(application)
            localRepository = LocalRepository.getInstance(
                application,
                Configuration.getInstance()
            )
            apiManager = Injection.provideApiManager(application)
            sharedPreferences = application.applicationContext.getSharedPreferences(
                "co.lorbemex.android.preferences.chat",
                Context.MODE_PRIVATE
            )
            this.smartActionsFactory = smartActionsFactory
            // mkdir creates just this one directory inside the app cache directory, and only when
            // it is not already there.
            cacheDirectory = File(application.cacheDir, "smartActionsCache").also {
                if (!it.exists()) {
                    it.mkdir()
                }
            }
        }

        val localRepository = SmartActionManager.localRepository
        val apiProvider = SmartActionManager.apiManager
        val uploadRepository = SmartActionManager.uploadRepository

        SmartActionResultsDelegate.apply {
            this.localRepository = localRepository
            this.apiManager = apiProvider
            mediaUploader = MediaUploader(apiProvider, uploadRepository)
        }
    }

    private fun configureCoBrowse(option: UjetOption) {
        val props = hashMapOf<String, Any?>()
        // Only non-empty values go into props, so ModuleManager.configure receives an empty map
        // when neither is set.
        if (!option.getCobrowseLicenseKey().isNullOrEmpty()) {
            props["COBROWSE_API_KEY"] = option.getCobrowseLicenseKey()
        }
        if (!option.getCobrowseURL().isNullOrEmpty()) {
            props["COBROWSE_CUSTOM_URL"] = option.getCobrowseURL()
        }
        ModuleManager.configure(props)

        // This check compares the key with null only. An empty key is left out of props but still
        // counts as set, so if the module is absent it throws here.
        if (option.getCobrowseLicenseKey() != null && !Cobrowse.isEnabled()) {
            throw IllegalArgumentException(
                "Cobrowse.io license key was set but the Cobrowse feature could not be " +
                    "loaded. Make sure the 'co.lorbemex.android:ujet-cobrowse-android' dependency " +
                    "is included"
            )
        } else if (option.getCobrowseLicenseKey() == null && Cobrowse.isEnabled()) {
            Logger.w(
                "Cobrowse library is present but license key not set." +
                    " Did you forget to call UjetOption.Builder.setCobrowseLicenseKey(..)?"
            )
        }
    }

    /**
     * Prefers the running communication service's repository so uploads share its instance; when
     * no service is held or it has been collected, a new one comes from Injection.
     */
    @JvmStatic
    fun getCurrentUploadRepository(context: Context): UploadRepository {
        // Use uploadRepository from the current communication service by default
        var uploadRepository: UploadRepository? = communicationService?.uploadRepository

        // or create new upload repository
        if (uploadRepository == null) {
            uploadRepository = Injection.provideUploadRepository(context)
        }

        return uploadRepository
    }

    /**
     * activityCount tracks live activities whose package starts with the SDK prefix. Example:
     * UjetActivity then UjetChatActivity are created (count 2); destroying both brings it to 0,
     * which sends SdkTerminated once if the notification manager is still paused and no session is
     * active, then resets isPaused.
     */
    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        private var activityCount = 0

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            // An activity with no package returns here, so it is neither counted nor added to
            // activityList.
            val activityPackage = activity.javaClass.`package` ?: return
            if (activityPackage.name.startsWith("co.lorbemex.android.")) {
                activityCount++
                // In onActivityDestroyed, we send SDK Terminated if activityCount is 0
                Injection.provideUjetEventNotificationManager().isPaused = true
            }
            activityList.add(activity.javaClass)
        }

        override fun onActivityDestroyed(activity: Activity) {
            val activityPackage = activity.javaClass.`package` ?: return
            // The callbacks are registered on the Application, so this also sees host activities.
            // Destroying any host activity clears lastActivityReference, whichever host activity
            // it pointed to.
            if (activityPackage.name?.startsWith("co.lorbemex.android.") == true) {
                activityCount--
                if (activityCount == 0) {
                    val notificationManager = Injection.provideUjetEventNotificationManager()
                    // Send SDK Terminated event once the last SDK activity is destroyed
                    if (notificationManager.isPaused && !notificationManager.isSessionActive) {
                        ujetEventListener?.onEvent(
                            UjetEventType.SdkTerminated,
                            hashMapOf("event_name" to UjetEventType.SdkTerminated.value)
                        )
                    }
                    notificationManager.isPaused = false
                }

                // Cleared only when it points at this instance, so a newer resumed SDK activity is
                // not dropped.
                if (currentUjetActivityReference?.get() == activity) {
                    currentUjetActivityReference = null
                }
            } else {
                lastActivityReference?.clear()
                lastActivityReference = null
            }
            activityList.remove(activity.javaClass)
        }

        override fun onActivityResumed(activity: Activity) {
            val activityPackage = activity.javaClass.`package` ?: return
            // Comparing with != false makes a null package name count as an SDK activity. Only
            // resumed activities are recorded: hideSDK finishes the SDK one and lastActivity
            // exposes the host one.
            if (activityPackage.name?.startsWith("co.lorbemex.android.") != false) {
                currentUjetActivityReference = WeakReference(activity)
            } else {
                lastActivityReference = WeakReference(activity)
            }
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }
    }

    @JvmStatic
    val lastActivity: Activity?
        get() = lastActivityReference?.get()

    @JvmStatic
    val status: UjetStatus
        @Synchronized
        get() {
            val app = checkInitialized()
            // Services are checked in the order chat, call, in-app IVR, and the first running one
            // wins, so chat running alongside a call reports InChat. Throws before init, like
            // checkInitialized.
            if (ServiceUtil.isServiceRunning(app, UjetChatService::class.java)) {
                return UjetStatus.InChat
            } else if (ServiceUtil.isServiceRunning(app, UjetCallService::class.java)) {
                return UjetStatus.InVoiceCall
            } else if (ServiceUtil.isServiceRunning(app, UjetInAppIvrCallService::class.java)) {
                return UjetStatus.InPstnCall
            }
            return UjetStatus.None
        }

    var communicationService: UjetCommunicationService?
        get() = communicationServiceReference?.get()
        set(communicationService) {
            // Assigning null clears the reference instead of wrapping null.
            communicationServiceReference = communicationService?.let { WeakReference(it) }
        }

    /**
     * Matches exact classes by equality against activityList, so a subclass of a listed activity
     * does not count.
     */
    fun isAnyActivityRunning(vararg classes: Class<out Activity>): Boolean {
        for (clazz in classes) {
            if (activityList.contains(clazz)) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun isAnyCommunicationActivityRunning(): Boolean {
        return isAnyActivityRunning(
            UjetChatActivity::class.java, UjetCallActivity::class.java,
            UjetInAppIvrActivity::class.java
        )
    }

    @JvmStatic
    fun isAnyUjetActivityRunning(): Boolean {
        // Adds UjetActivity to the communication screens checked above.
        return isAnyActivityRunning(
            UjetChatActivity::class.java, UjetCallActivity::class.java,
            UjetInAppIvrActivity::class.java, UjetActivity::class.java
        )
    }

    @JvmStatic
    @Synchronized
    fun startUjetActivity() {
        val activityContext = checkInitialized()
        // Launches with IVR mode off and leaves the context fields set by an earlier start
        // unchanged.
        UjetActivity.startWithIvrMode(activityContext, false)
    }

    @JvmStatic
    fun hideSDK(): Boolean {
        val activityContext = checkInitialized()
        if (activityContext !is UjetRequestListener) {
            throw UjetException("Please implement UjetRequestListener in your Application class")
        }

        // Returns true whenever a listed SDK activity class is in the list, even if the weak
        // reference is already empty and nothing gets finished.
        if (isAnyUjetActivityRunning()) {
            currentUjetActivityReference?.get()?.finish()
            return true
        }
        return false
    }

    @JvmStatic
    fun getUjetRequestListener(): UjetRequestListener {
        // Throws UninitializedPropertyAccessException if called before init, since no
        // initialization check guards it.
        return ujetRequestListener
    }

    @JvmStatic
    fun setCoBrowseAlertProvider(cobrowseAlertProvider: CoBrowseAlertProvider) {
        // Each setter replaces the previous value and takes a non-null argument, so a registered
        // listener or provider cannot be cleared through these methods.
        this.cobrowseAlertProvider = cobrowseAlertProvider
    }

    @JvmStatic
    fun setUjetErrorCallback(ujetErrorCallback: UjetErrorCallback) {
        this.ujetErrorCallback = ujetErrorCallback
    }

    @JvmStatic
    fun setUjetErrorListener(ujetErrorListener: UjetErrorListener) {
        this.ujetErrorListener = ujetErrorListener
    }

    @JvmStatic
    fun setUjetEventListener(ujetEventListener: UjetEventListener) {
        this.ujetEventListener = ujetEventListener
    }

    @JvmStatic
    fun setUjetWebFormListener(ujetWebFormListener: UjetWebFormListener) {
        this.ujetWebFormListener = ujetWebFormListener
    }

}
