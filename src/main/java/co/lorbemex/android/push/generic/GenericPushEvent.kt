package co.lorbemex.android.push.generic

/**
 * A push handled by PushManager.
 */
internal sealed class GenericPushEvent

/**
 * The agent connected an in-app IVR (PSTN) call.
 */
internal data class ConnectIVRCall(val callId: Int) : GenericPushEvent()

/**
 * A scheduled or incoming call is ringing.
 */
internal data class ConnectIncomingCall(val callId: Int) : GenericPushEvent()

/**
 * The test push sent to check the push set-up.
 */
internal object TestNotification : GenericPushEvent()
