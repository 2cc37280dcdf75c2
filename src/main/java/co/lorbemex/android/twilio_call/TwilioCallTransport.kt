/*
 * Runs one VoIP call over the Twilio Voice SDK for a given call id. connect() fetches an access
 * token and then opens a Twilio call with the call id as a parameter, and disconnect() tears it
 * down. Twilio Call.Listener events and token results feed back into the same fields, and each
 * change is reported to CallTransportListener as the derived state. shouldBeConnected is the
 * switch the callbacks check, so a token that arrives after disconnect() is dropped. Mute is kept
 * locally so it can be applied once a call object exists.
 */
package co.lorbemex.android.twilio_call

import android.content.Context
import co.lorbemex.android.modulemanager.common.call.CallAccessTokenFetcher
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransport
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportListener
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportState
import co.lorbemex.android.modulemanager.entrypoints.log.Logger
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.ConnectOptions
import com.twilio.voice.LogLevel
import com.twilio.voice.Voice

internal class TwilioCallTransport(
    private val context: Context,
    private val callId: Int,
    private val callTransportListener: CallTransportListener,
    private val callAccessTokenFetcher: CallAccessTokenFetcher,
    private val logger: Logger,
) : CallTransport, Call.Listener {

    private var shouldBeConnected = false
    private var isFetchingAuthToken = false
    /**
     * Counts token fetches. A fetch result is used only if no newer fetch has started, so after a
     * disconnect and reconnect the older token is ignored.
     */
    private var tokenFetchGeneration = 0
    private var isMuted = false
    private var errorCode: Int? = null
    private var twilioCall: Call? = null

    init {
        Voice.setLogLevel(LogLevel.WARNING)
    }

    private fun createTwilioCall(token: String) {
        val connectOptions = ConnectOptions.Builder(token)
            .params(
                mapOf(
                    "call_id" to callId.toString(),
                    "from" to "end_user"
                )
            )
            .build()

        logger.d("Connecting Twilio call for Ujet call ID $callId")

        // A mute() made while the token was still loading is applied here to the new call.
        twilioCall = Voice.connect(context, connectOptions, this).apply {
            mute(this@TwilioCallTransport.isMuted)
        }
    }

    private fun fetchAccessToken(onSuccess: (String) -> Unit, onFailure: () -> Unit) {
        // Listeners get Connecting here, since shouldBeConnected is already true and no call
        // exists yet.
        callTransportListener.onTransportStateChanged(state)

        isFetchingAuthToken = true
        val generation = ++tokenFetchGeneration
        callAccessTokenFetcher.fetch("",
            onSuccess = { accessToken: String ->
                isFetchingAuthToken = false
                if (shouldBeConnected && generation == tokenFetchGeneration) {
                    onSuccess(accessToken)
                } else {
                    logger.i(
                        "Twilio call token fetched, but transport should not be connected anymore"
                    )
                }
            },
            onFailure = {
                isFetchingAuthToken = false

                logger.w("Failed to fetch Twilio call access token")
                onFailure()
            }
        )
    }

    override fun connect() {
        // A second connect() before disconnect() is ignored and starts no second fetch.
        if (shouldBeConnected) {
            logger.w("TwilioCallTransport.connect() called before previous call was disconnected")
            return
        }

        shouldBeConnected = true
        // Clearing the old error lets state leave Failed for this new attempt.
        errorCode = null

        fetchAccessToken(
            onSuccess = { accessToken -> createTwilioCall(accessToken) },
            onFailure = { disconnect() }
        )
    }

    override fun disconnect() {
        // Repeat calls, for example an onDisconnected that follows a local disconnect(), only log
        // here.
        if (!shouldBeConnected) {
            logger.w("Can't disconnect an already disconnected Twilio call")
            return
        }

        logger.i("Disconnecting Twilio call: ${twilioCall?.sid} (Ujet call ID $callId)")

        shouldBeConnected = false
        isFetchingAuthToken = false
        isMuted = false
        twilioCall?.disconnect()
        twilioCall = null

        // Reports Failed if an error code was set, otherwise Disconnected.
        callTransportListener.onTransportStateChanged(state)
    }

    /**
     * Precedence is Failed, then Disconnected, then Connected, and otherwise Connecting. A failed
     * connection stays Failed after its disconnect(), so listeners learn the reason.
     */
    override val state: CallTransportState
        get() = if (errorCode != null) {
            CallTransportState.Failed(
                errorCode!!.toFailureReason(),
            )
        } else if (!shouldBeConnected) {
            CallTransportState.Disconnected
        } else if (twilioCall?.state == Call.State.CONNECTED) {
            CallTransportState.Connected
        } else {
            CallTransportState.Connecting
        }

    override fun mute() {
        logger.i("Muting Twilio call: ${twilioCall?.sid} (Ujet call ID $callId)")

        // Stored so a call created later starts muted; the null-safe call covers the token-fetch
        // window.
        isMuted = true
        twilioCall?.mute(true)
    }

    override fun onConnectFailure(call: Call, callException: CallException) {
        logger.i(
            "Twilio call failed to connect: ${call.sid} (Ujet call ID $callId), " +
                "exception message: ${callException.message}"
        )

        // Kept after disconnect() so state reports Failed with the mapped reason, for example code
        // 31005 gives CONNECTION_FAILURE.
        errorCode = callException.errorCode

        disconnect()
    }

    override fun onConnected(call: Call) {
        logger.i("Twilio call is connected: ${call.sid} (Ujet call ID $callId)")
        callTransportListener.onTransportStateChanged(state)
    }

    override fun onDisconnected(call: Call, e: CallException?) {
        logger.i(
            "Twilio call disconnected: ${call.sid} (Ujet call ID $callId), " +
                "exception message: ${e?.message}"
        )

        // A remote hang-up or drop resets the transport the same way as a local disconnect.
        disconnect()
    }

    override fun onReconnected(call: Call) {
        logger.i("Twilio call reconnected: ${call.sid} (Ujet call ID $callId)")
        callTransportListener.onTransportStateChanged(state)
    }

    override fun onReconnecting(call: Call, callException: CallException) {
        logger.i(
            "Twilio call is reconnecting: ${call.sid} (Ujet call ID $callId), " +
                "exception message: ${callException.message}"
        )

        // Reported state is Connecting unless the Twilio call state is CONNECTED.
        callTransportListener.onTransportStateChanged(state)
    }

    override fun onRinging(call: Call) {
        logger.i("Twilio call is ringing: ${call.sid} (Ujet call ID $callId)")
    }

    override fun unMute() {
        logger.i("Un-muting Twilio call: ${twilioCall?.sid} (Ujet call ID $callId)")

        isMuted = false
        twilioCall?.mute(false)
    }
}
