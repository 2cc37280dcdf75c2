package co.lorbemex.android.service.call.push

import co.lorbemex.android.data.constant.CallStatus

/**
 * A call-related push, parsed by CallPushEventProviderImpl. Every event names the call it is for.
 */
sealed class CallPushEvent(val callId: Int)

/** "connect_call": the call is ready to be connected (or a second call is ringing). */
class ConnectCall(callId: Int) : CallPushEvent(callId)

/** "participant_left": an agent left the call; message is shown as a notification when present. */
class ParticipantLeft(callId: Int, val leftAgentId: Int, val message: String?) : CallPushEvent(callId)

/** "transferred": the call was transferred to another agent. */
class CallTransferred(callId: Int, val message: String?) : CallPushEvent(callId)

/** "barge": another agent joined the call. */
class BargedCall(callId: Int, val message: String?) : CallPushEvent(callId)

/** "call_<status>": the call's status changed on the server. */
class CallStatusChanged(callId: Int, val status: CallStatus) : CallPushEvent(callId)
