/*
 * Turns the raw push flow into typed events. Payloads without a notification type are dropped. A
 * "connect_call" payload is parsed into a call event, a "test" payload becomes TestNotification,
 * and any other type is emitted as null.
 */
package co.lorbemex.android.push.generic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

import co.lorbemex.android.data.constant.CallPushType
import co.lorbemex.android.data.constant.CallType
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.push.PushEventProviderImpl

internal class GenericPushEventProviderImpl : GenericPushEventProvider {

    override val events: Flow<GenericPushEvent?> =
        PushEventProviderImpl.eventState.filter {
            // The "ujet_noti_type" key wins. "noti_type" is used only when that key is absent or
            // null, so an empty "ujet_noti_type" is filtered out even if "noti_type" is set.
            var noti_type:String? = it.eventData["ujet_noti_type"] as String?
            if (noti_type == null) {
                noti_type = it.eventData["noti_type"] as String?
            }
            !noti_type.isNullOrEmpty()
        }.map {
            // This repeats the filter's lookup so the map step picks the same key the filter
            // accepted.
            var noti_type:String? = it.eventData["ujet_noti_type"] as String?
            if (noti_type == null) {
                noti_type = it.eventData["noti_type"] as String?
            }
            when(noti_type) {
                "connect_call" -> {
                    parseCallPush(noti_type, it.eventData)
                }
                "test" -> {
                    TestNotification
                }
                else -> {
                    null
                }
            }
        }


    companion object {
        private fun parseCallPush(pushType: String, data: Map<String, Any?>): GenericPushEvent? {
            // The call id arrives as a string, for example "42", and becomes 42.
            val callId = (data["call_id"] as String?)?.toInt()
            if (callId == null) {
                Logger.w("No call id in push $pushType")
                return null
            }

            val callTypeData = data["call_type"] as String?
            if (callTypeData == null) {
                Logger.w("No call type in push $pushType")
                return null
            }

            val callType = CallType.fromValue(callTypeData)
            if (callType == null) {
                Logger.w("Invalid call type in push $pushType")
                return null
            }

            // The IVR check runs first. An IVR call whose push type does not resolve to
            // CallConnected falls through, and it only yields an event if it is also Scheduled or
            // Incoming.
            val callPushType = CallPushType.fromValue(pushType)
            if (callType.isIvr() && callPushType == CallPushType.CallConnected) {
                return ConnectIVRCall(callId)
            }

            if (callType == CallType.Scheduled || callType == CallType.Incoming) {
                return ConnectIncomingCall(callId)
            }
            return null
        }
    }
}
