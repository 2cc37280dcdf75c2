/*
 * Connects the call dialog to the in-app IVR call service. connectToService starts the service if
 * needed, binds to it and asks the use case for the current call arguments. onServiceConnected
 * registers this presenter as the service's state listener and starts biometrics verification. The
 * service then reports ready and ended events and requests the fragment manager, co-browse UI and
 * connectivity dialog, and the presenter forwards each to the view. Agent details always come from
 * the call stored in LocalRepository.
 */
package co.lorbemex.android.app.call.inappivr.incall

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.execute
import co.lorbemex.android.clean.domain.inappivrcall.usecase.GetInAppIvrCallArgs
import co.lorbemex.android.common.util.ServiceUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.data.model.UjetAgent
import co.lorbemex.android.data.repository.RateRepository
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.service.UjetBinder
import co.lorbemex.android.service.UjetCommunicationService
import co.lorbemex.android.service.UjetInAppIvrCallService
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification

internal class InAppIvrCallPresenter(
    context: FragmentActivity,
    private val biometricsVerification: BiometricsVerification,
    private val localRepository: LocalRepository,
    private val view: InAppIvrCallContract.View,
    private val useCaseHandler: UseCaseHandler,
    private val callArgsUseCase: GetInAppIvrCallArgs
) : InAppIvrCallContract.Presenter, ServiceConnection, InAppIvrCallStateListener {

    /**
     * Assigned in init from the activity argument, so the service binding is tied to that
     * activity.
     */
    private val context: Context
    private var ivrService: UjetInAppIvrCallService? = null
    /**
     * Set when binding and reset in unbindFromService's finally, so unbindService is attempted at
     * most once per bind.
     */
    private var serviceBound = false

    /**
     * Without a stored call there is nothing to display, so the presenter stops the service
     * itself.
     */
    override fun onCallReady() {
        val call = localRepository.call
        if (call != null) {
            Logger.debug(
                "Ivr call is ready: %d",
                call.getId()
            )
            showAgentInfo(call)
        } else {
            Logger.warn("Call not exists")
            Logger.debug("stopService")
            context.stopService(Intent(context, UjetInAppIvrCallService::class.java))
        }
    }

    fun connectToService() {
        // bindService below passes flags 0, which does not create the service, so it is started as
        // a foreground service first when not running.
        if (!ServiceUtil.isServiceRunning(
                context,
                UjetInAppIvrCallService::class.java
            )
        ) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, UjetInAppIvrCallService::class.java)
            )
        }
        val intent = Intent(context, UjetInAppIvrCallService::class.java)
        context.bindService(intent, this, 0)
        // Marked bound at the request, before onServiceConnected, so an unbind that comes earlier
        // still releases the connection.
        serviceBound = true
        useCaseHandler.execute(
            callArgsUseCase,
            GetInAppIvrCallArgs.RequestValues()
        ) { response ->
            val inAppIvrCallArgs =
                response.args
            val call = localRepository.call
            // Agent info shows only when the ids match: args id 7 with call id 7 shows it, while
            // id 7 against 8, or a null on either side, shows nothing.
            if (inAppIvrCallArgs != null && call != null && call.getId() == inAppIvrCallArgs.id) {
                showAgentInfo(call)
            }
        }
    }

    fun unbindFromService() {
        Logger.debug("Unbind service")
        // The listener is cleared only while it is still this presenter, so a listener set by
        // another presenter stays in place.
        if (ivrService != null && ivrService!!.inAppIvrCallStateListener == this) {
            ivrService!!.inAppIvrCallStateListener = null
        }
        if (serviceBound) {
            // unbindService throws when the connection is not registered; that case is logged and
            // serviceBound still resets.
            try {
                context.unbindService(this)
            } catch (e: RuntimeException) {
                Logger.debug("Skip unbind service")
            } finally {
                serviceBound = false
            }
        }
    }

    override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
        serviceBound = true
        // A binder of another type, or a null from serviceReference, leaves ivrService null and no
        // listener registered, yet verification still starts.
        val service: UjetCommunicationService? =
            if (binder is UjetBinder) binder.serviceReference.get() else null
        ivrService = service as UjetInAppIvrCallService?
        if (ivrService != null) {
            ivrService!!.inAppIvrCallStateListener = this
        }

        view.startBiometricsVerification(biometricsVerification)
    }

    private fun showAgentInfo(call: Call) {
        // The agent row is shown when either the name or the avatar url is non-empty. For example,
        // an empty name with an avatar url gives a visible row with only the picture. The menu
        // path is set in every case.
        var agentInfoRequest = false
        if (!call.getAgent()?.displayName.isNullOrEmpty()) {
            view.setAgentName(call.getAgent()?.displayName)
            agentInfoRequest = true
        }
        if (!call.getAgent()?.avatarUrl.isNullOrEmpty()) {
            agentInfoRequest = true
            view.loadAvatar(call.getAgent()?.avatarUrl)
        }
        view.setAgentVisible(agentInfoRequest)
        view.setMenuPath(call.getMenuPath())
    }

    /**
     * The listener is detached first; the view then chooses CSAT or clears the rate state before
     * the activity is closed.
     */
    override fun onCallEnded() {
        unbindFromService()

        val rateRepository: RateRepository = localRepository.rateRepository
        if (rateRepository.canRate()) {
            view.showCsat()
        } else {
            rateRepository.clearRateState()
        }
        view.closeActivity()
    }

    override fun getFragmentManager(): FragmentManager {
        return view.provideFragmentManager()
    }

    override fun getCoBrowseUI(): CoBrowseUI? {
        return view.getCoBrowseUI()
    }

    override fun logAgentNames() {
        val call = localRepository.call
        call?.participants?.forEachIndexed { _, item ->
            val agent = (item as UjetAgent).getAgent()
            agent?.displayName
        }
    }

    override fun startBiometricsVerification() {
        view.startBiometricsVerification(biometricsVerification)
    }

    override fun hideConnectivityDialog() {
        view.hideConnectivityDialog()
    }

    override fun showConnectivityDialog() {
        view.showConnectivityDialog()
    }

    /**
     * Once the service connection is lost the screen has nothing left to show, so the presenter
     * releases the binding and closes it.
     */
    override fun onServiceDisconnected(componentName: ComponentName) {
        unbindFromService()
        ivrService = null
        view.closeActivity()
    }

    init {
        this.context = context
    }
}
