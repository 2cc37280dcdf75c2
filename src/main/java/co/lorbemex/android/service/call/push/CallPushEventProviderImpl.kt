/*
 * Turns generic push events from PushEventProviderImpl.eventState into typed call events. The
 * notification type is read from "ujet_noti_type" or, if that key is absent, from "noti_type".
 * Events with an empty type are filtered out, then call_type is checked and each event goes to one
 * parser per notification type. A parser that returns null makes filterNotNull drop the push, so
 * collectors only see fully parsed events. The parsers hold no state and share one call_id rule:
 * the id must parse and be greater than 0, otherwise a warning is logged.
 */
package co.lorbemex.android.service.call.push

import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.data.constant.CallType
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.push.PushEventProviderImpl
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

internal class CallPushEventProviderImpl : CallPushEventProvider {

    /**
     * The chain is built only from flow operators, so each collector of events runs the filter and
     * map steps itself; nothing is cached here.
     */
    override val events: Flow<CallPushEvent> = PushEventProviderImpl.eventState
        .filter { event ->
            val notiType = (event.eventData["ujet_noti_type"] ?: event.eventData["noti_type"]) as String?
            notiType != null && notiType.isNotEmpty()
        }
        .map { event ->
            val notiType = (event.eventData["ujet_noti_type"] ?: event.eventData["noti_type"]) as String?
            if (notiType != null) {
                val data = event.eventData

                val callType = CallType.fromString(data["call_type"] as String?)
                // A push whose call_type maps to a CallType with isValid() true is parsed. Pushes
                // without one, or with an invalid one, are dropped.
                if (callType != null && callType.isValid()) {
                    // Exact type names are tested before the "call_" prefix, so a listed type
                    // always reaches its own parser. Any other type maps to null and is dropped.
                    when {
                        notiType == "connect_call" -> parseConnectCall(notiType, data)
                        notiType == "participant_left" -> parseParticipantLeft(notiType, data)
                        notiType == "transferred" -> parseCallTransferred(notiType, data)
                        notiType == "barge" -> parseBargedCall(notiType, data)
                        notiType.startsWith("call_") -> parseCallStatusChanged(notiType, data)
                        else -> null
                    }
                } else {
                    null
                }
            } else {
                null
            }
        }
        .filterNotNull()

    private fun parseCallStatusChanged(
        notiType: String,
        data: Map<String, Any?>
    ): CallStatusChanged? {
        // A missing call_id gives null. A value of 0 or less is logged with the same "No call id"
        // message further down.
        val callId = (data["call_id"] as String?)?.toInt()
        if (callId != null) {
            // Removes the five-character "call_" prefix, so "call_ended" becomes "ended".
            // CallStatus.fromString must recognise the rest, or the push is dropped.
            val strStatus = notiType.substring(5)
            val status = CallStatus.fromString(strStatus)
            if (status != null) {
                // The status is checked before the sign of the id, so an unknown status is what
                // gets logged even when the id is also 0 or less.
                return if (callId > 0) {
                    CallStatusChanged(callId, status)
                } else {
                    Logger.w("No call id in push $notiType")
                    null
                }
            } else {
                Logger.w("No call status in push $notiType")
                return null
            }
        } else {
            Logger.w("No call id in push $notiType")
            return null
        }
    }

    /**
     * Follows the same call_id rule as the other parsers. The message is optional and passed on as
     * null when it is absent.
     */
    private fun parseCallTransferred(notiType: String, data: Map<String, Any?>): CallTransferred? {
        val callId = (data["call_id"] as String?)?.toInt()
        return if (callId != null) {
            if (callId > 0) {
                CallTransferred(callId, data["message"] as String?)
            } else {
                Logger.w("No call id in push $notiType")
                null
            }
        } else {
            Logger.w("No call id in push $notiType")
            return null
        }
    }

    private fun parseConnectCall(notiType: String, data: Map<String, Any?>): ConnectCall? {
        val callId = (data["call_id"] as String?)?.toInt()
        return if (callId != null) {
            if (callId > 0) {
                ConnectCall(callId)
            } else {
                Logger.w("No call id in push $notiType")
                null
            }
        } else {
            Logger.w("No call id in push $notiType")
            return null
        }
    }

    private fun parseParticipantLeft(
        notiType: String,
        data: Map<String, Any?>
    ): ParticipantLeft? {
        // participant_id is checked before the sign of call_id, so a missing participant id is
        // logged even when call_id is 0. The participant id itself gets no range check.
        val callId = (data["call_id"] as String?)?.toInt()
        return if (callId != null) {
            val participantId = (data["participant_id"] as String?)?.toInt()
            if (participantId != null) {
                if (callId > 0) {
                    ParticipantLeft(callId, participantId, data["message"] as String?)
                } else {
                    Logger.w("No call id in push $notiType")
                    null
                }
            } else {
                Logger.w("No participant id in push $notiType")
                return null
            }
        } else {
            Logger.w("No call id in push $notiType")
            return null
        }
    }

    /**
     * Works like parseCallTransferred but builds a BargedCall. The message stays nullable.
     */
    private fun parseBargedCall(notiType: String, data: Map<String, Any?>): BargedCall? {
        val callId = (data["call_id"] as String?)?.toInt()
        return if (callId != null) {
            if (callId > 0) {
                BargedCall(callId, data["message"] as String?)
            } else {
                Logger.w("No call id in push $notiType")
                null
            }
        } else {
            Logger.w("No call id in push $notiType")
            return null
        }
    }
}
