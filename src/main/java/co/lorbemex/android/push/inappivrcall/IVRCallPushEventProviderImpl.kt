/*
 * Builds the IVR call event stream from the push provider's event state and parses each supported
 * push into a typed event. Pushes pass through a type filter, then a mapper that calls back into
 * this instance's parse methods, then a consecutive-duplicate filter. Each parse method requires a
 * positive integer call id and otherwise returns null with a warning log.
 */
package co.lorbemex.android.push.inappivrcall

import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.push.PushEventProviderImpl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

class IVRCallPushEventProviderImpl : IVRCallPushEventProvider {

    /**
     * distinctUntilChanged drops a value equal to the previous one, including a repeated null.
     */
    override val events: Flow<IVRCallPushEvent?> =
        IVRCallMapFlow(IVRCallFilterFlow(PushEventProviderImpl.eventState, this), this)
            .distinctUntilChanged()

    fun onCallStatusChanged(
        type: String,
        data: Map<String, Any?>
    ): CallStatusChanged? {
        // An absent key returns null here, but toInt throws on a non-numeric call_id.
        val callId = (data["call_id"] as String?)?.toInt()
            ?: return null.also { Logger.w("No call id in push $type") }
        // The status follows the "call_" prefix of the push type
        val status = CallStatus.from(type.substring(5))
            ?: return null.also { Logger.w("No call status in push $type") }
        // Runs after status parsing, so a non-positive id reaches this warning only when the
        // status is recognized.
        if (callId <= 0) {
            Logger.w("No call id in push $type")
            return null
        }

        return CallStatusChanged(callId, status)
    }

    fun onCallTransferredEvent(
        type: String,
        data: Map<String, Any?>
    ): CallTransferred? {
        val callId = (data["call_id"] as String?)?.toInt()
            ?: return null.also { Logger.w("No call id in push $type") }

        if (callId <= 0) {
            Logger.w("No call id in push $type")
            return null
        }

        val message = data["message"] as String?

        return CallTransferred(callId)
    }

    fun onParticipantLeftEvent(
        type: String,
        data: Map<String, Any?>
    ): ParticipantLeft? {
        // A numeric participant id is also required, though only the call id goes into the event.
        val callId = (data["call_id"] as String?)?.toInt()
            ?: return null.also { Logger.w("No call id in push $type") }

        (data["participant_id"] as String?)?.toInt()
            ?: return null.also { Logger.w("No participant id in push $type") }

        if (callId <= 0) {
            Logger.w("No call id in push $type")
            return null
        }

        val message = data["message"] as String?

        return ParticipantLeft(callId)
    }

    fun onBargedCallEvent(
        type: String,
        data: Map<String, Any?>
    ): BargedCall? {
        val callId = (data["call_id"] as String?)?.toInt()
            ?: return null.also { Logger.w("No call id in push $type") }

        if (callId <= 0) {
            Logger.w("No call id in push $type")
            return null
        }

        val message = data["message"] as String?

        return BargedCall(callId)
    }

}
