/*
 * Events about an in-app IVR call, each carrying the id of its call; only a status change carries
 * more data.
 */
package co.lorbemex.android.push.inappivrcall

import co.lorbemex.android.data.constant.CallStatus

/**
 * A push about a running in-app IVR call.
 */
sealed class IVRCallPushEvent(val callId: Int)

class CallStatusChanged(callId: Int, val status: CallStatus) : IVRCallPushEvent(callId)

class CallTransferred(callId: Int) : IVRCallPushEvent(callId)

class ParticipantLeft(callId: Int) : IVRCallPushEvent(callId)

class BargedCall(callId: Int) : IVRCallPushEvent(callId)
