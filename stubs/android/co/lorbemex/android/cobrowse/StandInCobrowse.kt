// Stand-in for the SDK's co-browse module (a separate module the tree does not hold): it makes, checks and
// accepts no licence key; it creates a session on the device and reports its states and requests, with only the
// members the SDK calls. No screen is shared.
package co.lorbemex.android.cobrowse

import android.app.Application
import android.os.Handler
import android.os.Looper
import co.lorbemex.android.modulemanager.entrypoints.cobrowse.Cobrowse
import java.util.Random

/**
 * One session at a time. Its callbacks run on the main thread, as a real module's would. [requestActivation],
 * [requestRemoteControl] and [requestFullDevice] play the agent's side once a session exists.
 */
object StandInCobrowse : Cobrowse {

    private val mainThread = Handler(Looper.getMainLooper())
    private val random = Random()

    private var state = Cobrowse.State.INACTIVE
    private var listener: Cobrowse.SessionStateListener? = null
    private var onActivationRequest: () -> Unit = {}
    private var onRemoteControlRequest: () -> Unit = {}
    private var onFullDeviceRequest: () -> Unit = {}

    /** The code of the current session, null when there is none. */
    @Volatile
    var sessionCode: String? = null
        private set

    /** The custom data the SDK gave the current session. */
    @Volatile
    var customData: Map<String, String> = emptyMap()
        private set

    /** The answers to the agent's requests, in order: "activation:true", "remote_control:false", ... */
    val grants: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    override fun createSession(
        application: Application,
        customData: Map<String, String>,
        sessionStateListener: Cobrowse.SessionStateListener,
        onSessionActivationRequest: () -> Unit,
        onSessionRemoteControlRequest: () -> Unit,
        onSessionCreated: (String) -> Unit,
        onSessionCreationError: (Error) -> Unit,
        onSessionFullDeviceRequest: () -> Unit
    ) {
        mainThread.post {
            if (state != Cobrowse.State.INACTIVE) {
                onSessionCreationError(Error("A co-browse session is already running"))
                return@post
            }
            this.customData = customData
            listener = sessionStateListener
            onActivationRequest = onSessionActivationRequest
            onRemoteControlRequest = onSessionRemoteControlRequest
            onFullDeviceRequest = onSessionFullDeviceRequest
            val code = String.format("%06d", random.nextInt(1_000_000))
            sessionCode = code
            setState(Cobrowse.State.PENDING)
            onSessionCreated(code)
        }
    }

    override fun getSessionState(): Cobrowse.State = state

    override fun grantActivateSessionRequest(enabled: Boolean) {
        grants.add("activation:$enabled")
        if (enabled && state == Cobrowse.State.PENDING) mainThread.post { setState(Cobrowse.State.ACTIVE) }
    }

    override fun grantFullDeviceRequest(enabled: Boolean) {
        grants.add("full_device:$enabled")
    }

    override fun grantRemoteControlRequest(enabled: Boolean) {
        grants.add("remote_control:$enabled")
    }

    /** The module is present. */
    override fun isEnabled(): Boolean = true

    override fun stopSession(callback: (Error) -> Unit) {
        mainThread.post {
            sessionCode = null
            setState(Cobrowse.State.INACTIVE)
            // A stop that succeeded reports no error; the SDK's callbacks take a nullable one.
            @Suppress("UNCHECKED_CAST")
            (callback as (Error?) -> Unit)(null)
        }
    }

    /** The agent asks the end user to let the session start. */
    fun requestActivation() = mainThread.post { if (sessionCode != null) onActivationRequest() }

    /** The agent asks for remote control. */
    fun requestRemoteControl() = mainThread.post { if (sessionCode != null) onRemoteControlRequest() }

    /** The agent asks to see the whole device. */
    fun requestFullDevice() = mainThread.post { if (sessionCode != null) onFullDeviceRequest() }

    private fun setState(newState: Cobrowse.State) {
        state = newState
        listener?.onSessionStateUpdated(newState)
    }
}
