/*
 * Runs a co-browse session tied to the current call or chat. handleSessionRequest looks the
 * communication up in LocalRepository, and startSession passes Cobrowse.createSession a metadata
 * map plus callbacks. Those callbacks send activation, remote-control and full-device prompts to
 * CoBrowseUI, and the grant methods pass the user's answers back to Cobrowse. When the session is
 * created, the session code is shown and then posted with a per-session nonce to the backend. On
 * failure a message is shown and the session is stopped, and state changes restyle the smart
 * action view.
 */
package co.lorbemex.android.smartaction.ui.cobrowse

import android.app.Activity
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.request.CobrowseCreateRequest
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.data.model.Communication
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.entrypoints.cobrowse.Cobrowse
import co.lorbemex.android.smartaction.manager.SmartActionManager
import java.util.UUID

/**
 * A class that implements start/stoping a CoBrowse session and  notifies the
 * application about session status changes.
 *
 * It also performs API call to notify the SmartAction backend on the start of
 * a CoBrowse session.
 */
class CoBrowseHandler(val ui: CoBrowseUI, private val localRepository: LocalRepository, private val apiManager: ApiManager) {

    /**
     * Invoked from the activation callback given to createSession; grantActivateSessionRequest is
     * the matching method that hands the user's answer to Cobrowse.
     */
    fun onActivationRequested(communication: Communication) {
        Logger.d("CoBrowse session activation request for ${communication.describe()}")
        ui.requestActivation()
    }

    fun onRemoteControlRequested(communication: Communication) {
        Logger.d("CoBrowse session remote control request  for ${communication.describe()}")
        ui.requestRemoteControl()
    }

    fun onViewOnlyRequested(communication: Communication) {
        Logger.d("CoBrowse session remote control request  for ${communication.describe()}")
        ui.requestFullDeviceControl()
    }

    /**
     * Used after createSession reports an error: shows the "cobrowseFailed" message when a
     * listener is registered, then stops the session with onStopAfterCreationFailure as the
     * completion callback.
     */
    fun notifyFailureAndStop() {
        SmartActionManager.smartActionListener?.showMessage("cobrowseFailed")
        Cobrowse.stopSession(::onStopAfterCreationFailure)
    }

// public API

    /**
     * Starts a session for the ongoing call or chat. Without one nothing starts.
     */
    fun handleSessionRequest(activity: Activity, sessionInitiatedBy: String) {
        // The lookup follows SmartActionManager.communicationType; when the repository has no
        // matching call or chat, findCall or findChat logs a warning and the method returns
        // without starting anything.
        val communication = findCommunication(SmartActionManager.communicationType) ?: return
        startSession(activity, communication, sessionInitiatedBy)
    }

    /**
     * Ends the agent's co-browse request: a refusal is reported as canceled, and the ongoing
     * smart action is cleared either way.
     */
    fun finishSession(isGranted: Boolean) {
        if (!isGranted) {
            SmartActionManager.completeSmartAction("cobrowse")
        }
        // Runs for both answers, after completeSmartAction when the request was refused.
        localRepository.clearOngoingSmartAction()
    }

    fun grantActivateSessionRequest(isGranted: Boolean) {
        Cobrowse.grantActivateSessionRequest(isGranted)
    }

    fun grantFullDeviceRequest(isGranted: Boolean) {
        Cobrowse.grantFullDeviceRequest(isGranted)
    }

    fun grantRemoteControlRequest(isGranted: Boolean) {
        Cobrowse.grantRemoteControlRequest(isGranted)
    }

    fun stopSession() {
        Cobrowse.stopSession(::onStoppedByUser)
        // The status bar color is reset right here, not inside the onStoppedByUser callback.
        ui.updateStatusBarColor(false)
    }

    fun onStoppedByUser(stopError: Error?) {
        Logger.d("Cobrowse session stopped by the user (stop error: ${stopError?.message})")
    }

    fun onStopAfterCreationFailure(stopError: Error?) {
        Logger.d("CoBrowse session stopped due to session creation failure (stop " + "error: ${stopError?.message})")
    }

// Session management
    private val sessionListener = Cobrowse.SessionStateListener { state -> handleState(state) }

    // A missing type falls through to the call lookup
    private fun findCommunication(type: CommunicationType?): Communication? {
        return if (type == CommunicationType.Chat) {
            findChat()
        } else {
            findCall()
        }
    }

    private fun findCall(): Call? {
        val call: Call? = localRepository.call

        if (call == null) {
            Logger.w("Can't start user initiated coBrowse: current voip call is not set")
        }

        return call
    }

    private fun findChat(): Chat? {
        val chat: Chat? = localRepository.chat

        if (chat == null) {
            Logger.w("Can't start user initiated coBrowse: current chat is not set")
        }

        return chat
    }

    fun startSession(activity: Activity, communication: Communication, sessionInitiatedBy: String) {
        val ctx = activity.applicationContext
        // The device id the server gave in the auth token; empty before sign-in.
        val deviceId = Injection.provideAuthenticator(ctx).authToken?.payload?.deviceId?.toString() ?: ""
        // A fresh nonce for each session; the same value goes into the session metadata and,
        // through coBrowseSessionCreated, into the backend request, so both carry it.
        val nonce = UUID.randomUUID().toString()
        // Key and value are built from the communication; for example, a singularName of "call"
        // and id 42 give the key "callId" and the value "call_42".
        val resourceId = "${communication.singularName}Id"

        // The lambdas are positional: activation request, remote-control request, created with the
        // session code, failure with the error, then full-device request.
        Cobrowse.createSession(activity.application, mapOf(
                "device_id" to deviceId,
                "device_name" to "Mobile - Android",
                resourceId to "${communication.singularName}_${communication.id}",
                "nonce" to nonce
        ), sessionListener, {
            onActivationRequested(communication)
        }, {
            onRemoteControlRequested(communication)
        }, { sessionCode ->
            coBrowseSessionCreated(communication, sessionInitiatedBy, nonce, deviceId, sessionCode)
        }, { e ->
            onSessionCreateFailed(communication, e)
        }, {
            onViewOnlyRequested(communication)
        })
    }

    fun coBrowseSessionCreated(communication: Communication, sessionInitiatedBy: String, nonce: String, deviceId: String, sessionCode: String) {
        Logger.d("CoBrowse session created for ${communication.describe()}")
        // The session code and device id are shown to the user before the backend request is
        // queued.
        SmartActionManager.smartActionListener?.showDialog(sessionCode, deviceId)
        val path: String = communication.collectionName

        val id: Int = communication.id
        val cobrowseCreateRequest = CobrowseCreateRequest(sessionInitiatedBy, sessionCode, nonce)
        val responseHandler = CoBrowseSessionCreatedCallback(this, communication)
        // The path template is filled by addPathParam; with collectionName "calls" and id 42 it
        // resolves to calls/42/cobrowse on apiManager.domain.
        val request = HttpRequest.Builder(apiManager.domain, "{communicationType}/{communicationId}/cobrowse", HttpMethod.Post).addPathParam("communicationType", path).addPathParam("communicationId", id)

        request.body = apiManager.serializer.serialize(cobrowseCreateRequest)
        request.addHeader("Content-Type", "application/json; charset=UTF-8")
        // Queued rather than run inline; the String response goes to
        // CoBrowseSessionCreatedCallback, which receives this handler and the communication.
        apiManager.runner.enqueue(request.build(), String::class.java, responseHandler)
    }

    fun onSessionCreateFailed(communication: Communication, e: Error) {
        Logger.e(e, "Failed to start a coBrowse session for ${communication.describe()}: ${e.message}")
        notifyFailureAndStop()
    }

    private fun handleState(state: Cobrowse.State) {
        // Without a communication type, state changes are ignored and the view keeps its current
        // style. The looked-up communication is used only for the log line, so a null lookup still
        // restyles the view.
        val type: CommunicationType = SmartActionManager.communicationType ?: return
        val communication = findCommunication(type)
        val id = communication?.id
        Logger.d("CoBrowse session changed to $state. Communication id: $id")
        val view = SmartActionManager.getSmartActionView()

        // INACTIVE and ACTIVE both go through styleCoBrowseView with the active flag set to false
        // or true, while PENDING disables the view through the CoBrowseUI companion.
        when (state) {
            Cobrowse.State.INACTIVE -> ui.styleCoBrowseView(type, view, false)
            Cobrowse.State.PENDING -> CoBrowseUI.disableView(type, view)
            Cobrowse.State.ACTIVE -> ui.styleCoBrowseView(type, view, true)
        }
    }

    companion object {
        /**
         * Log label made of the singular name and the id, such as "chat 7".
         */
        private fun Communication.describe(): String {
            return "$singularName $id"
        }
    }
}
