/*
 * Defines the cobrowse API as an interface whose default methods only log, or return INACTIVE and
 * false. The companion object itself implements Cobrowse, so callers write
 * Cobrowse.createSession(...) directly. Each companion method forwards to an implementation that
 * EntryPointFactory resolves lazily on first use, and it returns that implementation's result.
 * defaultImplementation is an anonymous object that keeps every default body.
 */
package co.lorbemex.android.modulemanager.entrypoints.cobrowse

import android.app.Application
import android.util.Log

import co.lorbemex.android.modulemanager.EntryPointFactory

interface Cobrowse {

    /**
     * Session lifecycle values passed to SessionStateListener and returned by getSessionState.
     */
    enum class State {
        INACTIVE, PENDING, ACTIVE
    }

    /**
     * Declared as a fun interface so callers can pass a lambda as the listener.
     */
    fun interface SessionStateListener {
        fun onSessionStateUpdated(state: State)
    }

    /**
     * All callbacks after sessionStateListener default to empty lambdas, so callers pass only what
     * they handle; the default body logs and invokes none of them.
     */
    fun createSession(
        application: Application,
        customData: Map<String, String>,
        sessionStateListener: SessionStateListener,
        onSessionActivationRequest: () -> Unit = {},
        onSessionRemoteControlRequest: () -> Unit = {},
        onSessionCreated: (String) -> Unit = {},
        onSessionCreationError: (Error) -> Unit = {},
        onSessionFullDeviceRequest: () -> Unit = {}
    ) {
        Log.d(
            "CobrowsePlaceholder",
            "This is a placeholder in case cobrowse module is not added as dependency"
        )
    }

    /**
     * The default never changes, so without a real implementation state reads stay INACTIVE.
     */
    fun getSessionState(): State {
        return State.INACTIVE
    }

    fun grantActivateSessionRequest(enabled: Boolean) {
        Log.d(
            "CobrowsePlaceholder",
            "This is a placeholder in case cobrowse module is not added as dependency"
        )
    }

    fun grantFullDeviceRequest(enabled: Boolean) {
        Log.d(
            "CobrowsePlaceholder",
            "This is a placeholder in case cobrowse module is not added as dependency"
        )
    }

    fun grantRemoteControlRequest(enabled: Boolean) {
        Log.d(
            "CobrowsePlaceholder",
            "This is a placeholder in case cobrowse module is not added as dependency"
        )
    }

    /**
     * Defaults to false, which lets callers check availability before creating a session.
     */
    fun isEnabled(): Boolean {
        return false
    }

    /**
     * The default body logs only and never invokes callback.
     */
    fun stopSession(callback: (Error) -> Unit) {
        Log.d(
            "CobrowsePlaceholder",
            "This is a placeholder in case cobrowse module is not added as dependency"
        )
    }

    /**
     * Being both the companion and a Cobrowse lets the type name act as the entry point. Kotlin
     * overrides inherit the interface's parameter defaults, so Cobrowse.createSession(app, data,
     * listener) still compiles with the empty callbacks.
     */
    companion object : Cobrowse {

        /**
         * Resolved on the first forwarded call rather than at class load, and Kotlin's default
         * lazy mode is synchronized, so concurrent first calls resolve it once.
         */
        private val instance by lazy {
            EntryPointFactory.provideEntryPoint(Cobrowse::class.java)
        }

        /**
         * An object with no overrides, so every method runs the logging or constant defaults
         * above.
         */
        internal val defaultImplementation: Cobrowse = object : Cobrowse {}

        override fun createSession(
            application: Application,
            customData: Map<String, String>,
            sessionStateListener: SessionStateListener,
            onSessionActivationRequest: () -> Unit,
            onSessionRemoteControlRequest: () -> Unit,
            onSessionCreated: (String) -> Unit,
            onSessionCreationError: (Error) -> Unit,
            onSessionFullDeviceRequest: () -> Unit
        ) {
            // The arguments are forwarded in the declared order; reordering them would swap the
            // lambdas, which share types.
            instance.createSession(
                application,
                customData,
                sessionStateListener,
                onSessionActivationRequest,
                onSessionRemoteControlRequest,
                onSessionCreated,
                onSessionCreationError,
                onSessionFullDeviceRequest
            )
        }

        override fun getSessionState(): State {
            return instance.getSessionState()
        }

        override fun grantActivateSessionRequest(enabled: Boolean) {
            instance.grantActivateSessionRequest(enabled)
        }

        override fun grantFullDeviceRequest(enabled: Boolean) {
            instance.grantFullDeviceRequest(enabled)
        }

        override fun grantRemoteControlRequest(enabled: Boolean) {
            instance.grantRemoteControlRequest(enabled)
        }

        override fun isEnabled(): Boolean {
            return instance.isEnabled()
        }

        override fun stopSession(callback: (Error) -> Unit) {
            instance.stopSession(callback)
        }
    }
}
