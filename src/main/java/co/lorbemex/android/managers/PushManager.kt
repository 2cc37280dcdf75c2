/*
 * Turns push events from a shared event stream into app actions. A test push posts the configured
 * notification. An IVR call push opens UjetActivity with the call id. An incoming call push builds
 * an IncomingCallNotificationManager and starts the incoming-call screen. The event provider is
 * created lazily, once, and reused by every init call; only the collecting Job is replaced. Call
 * pushes are ignored while the matching call service is already running.
 */
package co.lorbemex.android.managers

import android.content.Context
import android.content.Intent
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.activity.incomingcall.IncomingCallNotificationManager
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.common.util.ApplicationUtil
import co.lorbemex.android.common.util.ServiceUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.push.PushEventProviderImpl
import co.lorbemex.android.push.generic.ConnectIVRCall
import co.lorbemex.android.push.generic.ConnectIncomingCall
import co.lorbemex.android.push.generic.GenericPushEventHandler
import co.lorbemex.android.push.generic.GenericPushEventProvider
import co.lorbemex.android.push.generic.GenericPushEventProviderImpl
import co.lorbemex.android.push.generic.TestNotification
import co.lorbemex.android.service.UjetCallService
import co.lorbemex.android.service.UjetInAppIvrCallService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object PushManager {

    /**
     * Created once, on first collection. Each init call replaces the collector on this same
     * provider.
     */
    private val eventProviderLazy: GenericPushEventProvider by lazy {
        createEventProvider()
    }

    private fun createEventProvider(): GenericPushEventProvider {
        // Touches the PushEventProviderImpl object so that it is initialized
        PushEventProviderImpl
        return GenericPushEventProviderImpl()
    }

    /**
     * The single live collection. It stays null until an init call gets past the push-notification
     * check.
     */
    private var collector: Job? = null

    fun init(context: Context) {
        val configuration = Configuration.getInstance()
        // This returns before the cancel below, so a collector started by an earlier init keeps
        // running if push notifications are no longer allowed.
        if (!configuration.allowsPushNotifications) return

        // The collector of an earlier init stops, so each push is handled once. Collection then
        // lasts for the process. It runs on Dispatchers.Default, not the main thread.
        collector?.cancel()
        // The scope gets its own Job and is tied to no lifecycle, so cancelling this collector is
        // the only way to stop it. The given context is held for as long as collection lasts.
        collector = CoroutineScope(Job() + Dispatchers.Default).launch {
            eventProviderLazy.events.collect { event ->
                when (event) {
                    is TestNotification -> {
                        GenericPushEventHandler.postConfiguredNotification(context)
                    }

                    is ConnectIVRCall -> {

                        // return@collect skips only this event. Collection goes on with the next
                        // one.
                        if (ServiceUtil.isServiceRunning(context, UjetInAppIvrCallService::class.java)) {
                            Logger.debug("Call connected on agent side -> Service is running")
                            return@collect
                        }

                        Logger.error("Start UjetActivity with call id %d", event.callId)
                        val i = Intent(context, UjetActivity::class.java).apply {
                            // The call id is passed under the extra key pstn_call_id.
                            putExtra("pstn_call_id", event.callId)
                            // Starting an activity from a context that is not an Activity requires
                            // NEW_TASK. REORDER_TO_FRONT brings an existing UjetActivity forward
                            // instead of stacking a new one.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        }
                        context.startActivity(i)
                        // Runs after the activity start, so the alert goes with the call screen
                        // that was just opened.
                        ApplicationUtil.alertByRingerMode(context)
                    }

                    is ConnectIncomingCall -> {

                        if (ServiceUtil.isServiceRunning(context, UjetCallService::class.java)) {
                            Logger.debug("Call connected on agent side -> Service is running")
                            return@collect
                        }

                        // These dependencies are built again for each incoming call push and are
                        // not cached between events.
                        val apiManager = Injection.provideApiManager(context)
                        val localRepository = LocalRepository.getInstance(context, Configuration.getInstance())
                        val useCase = Injection.provideUseCaseHandler()
                        val languageChooser = Injection.provideLanguageChooser(context)

                        val chooseLanguageUseCase = ChooseLanguage(languageChooser)
                        val incomingCallNotificationManager = IncomingCallNotificationManager(
                            context,
                            apiManager,
                            localRepository,
                            useCase,
                            chooseLanguageUseCase
                        )

                        GenericPushEventHandler.startIncomingCallActivity(
                            event.callId,
                            context,
                            incomingCallNotificationManager
                        )
                    }

                    // A recognised push that needs no action.
                    null -> {}
                }
            }
        }
    }
}
