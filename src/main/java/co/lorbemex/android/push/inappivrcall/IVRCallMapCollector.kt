/*
 * Maps each push to exactly one downstream value, so pushes that are not IVR call events still
 * reach the collector as null. The type name is read with the filter's key fallback and picks the
 * provider parse method.
 */
package co.lorbemex.android.push.inappivrcall

import co.lorbemex.android.data.constant.CallType
import co.lorbemex.android.push.PushEvent

import kotlinx.coroutines.flow.FlowCollector

class IVRCallMapCollector<T>(
    private val downstream: FlowCollector<IVRCallPushEvent?>,
    private val ivrCallPushEventProvider: IVRCallPushEventProviderImpl
) : FlowCollector<T> {
    // Emits the parsed IVR call event, or null when the push is not one
    override suspend fun emit(value: T) {
        val data = (value as PushEvent).eventData
        val type = (data["ujet_noti_type"] as String?)
            ?: (data["noti_type"] as String?)

        var pushEvent: IVRCallPushEvent? = null
        if (type != null) {
            // When CallType.from returns null or isIvrCall is false, the value stays null.
            val callType = CallType.from(data["call_type"] as String?)
            if (callType != null && callType.isIvrCall()) {
                pushEvent =
                    when (type) {
                        "participant_left" -> ivrCallPushEventProvider.onParticipantLeftEvent(
                            type,
                            data
                        );
                        "transferred" -> ivrCallPushEventProvider.onCallTransferredEvent(
                            type,
                            data
                        );
                        "barge" -> ivrCallPushEventProvider.onBargedCallEvent(
                            type,
                            data
                        );
                        else ->
                            if (type.startsWith("call_"))
                                // Any other type starting with call_, such as call_ended, is
                                // parsed as a status change.
                                ivrCallPushEventProvider.onCallStatusChanged(type, data)
                            else
                                null
                    }
            }
        }

        // Because nulls are emitted, the sequence A, null, A passes the provider's
        // distinctUntilChanged in full.
        downstream.emit(pushEvent)
    }
}
