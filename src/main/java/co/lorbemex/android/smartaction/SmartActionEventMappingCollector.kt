/*
 * Turns each push event into the matching typed smart action push event and emits it downstream,
 * emitting null instead whenever a field is missing or cannot be parsed. Fields are read from
 * eventData as strings and checked in order: smart_action_id, comm_class, comm_id, message, then
 * the type. The first failure ends the run block with null, and every failed step after
 * smart_action_id logs a warning. Exactly one value is emitted for each input event.
 */
package co.lorbemex.android.smartaction

import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.push.PushEvent
import co.lorbemex.android.smartaction.data.SmartActionType

import kotlinx.coroutines.flow.FlowCollector

internal class SmartActionEventMappingCollector(
    private val downstream: FlowCollector<SmartActionPushEvent?>,
    impl: SmartActionPushEventProviderImpl
) : FlowCollector<PushEvent> {

    override suspend fun emit(value: PushEvent) {
        val pushType = value.getSmartActionType()
        // Any push that cannot be mapped is emitted as null
        val result: SmartActionPushEvent? = when {
            // The mapping label lets each failed check return null from the run block as this
            // branch's value, rather than returning from emit.
            pushType != null -> run mapping@{
                val smartActionId: Int
                val smartActionIdString =
                    value.eventData["smart_action_id"] as? String ?: return@mapping null
                val commClass: CommunicationType
                val communicationId: Int
                // For example, "42" yields 42, while "abc" or an absent or non-string value yields
                // null, so the whole event becomes null.
                smartActionId = smartActionIdString.toIntOrNull() ?: return@mapping null
                commClass = (value.eventData["comm_class"] as? String)?.let {
                    // Parse the communication type if present
                    CommunicationType.fromValue(it) ?: run {
                        Logger.w("Smart action push message has unknown 'comm_class' in $pushType")
                        return@mapping null
                    }
                } ?: run {
                    Logger.w("Smart action push message does not contain 'comm_class' in $pushType")
                    return@mapping null
                }
                // A comm_id such as "7" maps to 7; an absent, non-string or non-numeric value
                // gives null.
                communicationId = (value.eventData["comm_id"] as? String)?.toIntOrNull() ?: run {
                    Logger.w("Smart action push message does not contain 'comm_id' in $pushType")
                    return@mapping null
                }
                val message = value.eventData["message"] as? String ?: run {
                    Logger.w("Smart action push message does not contain 'message' in $pushType")
                    return@mapping null
                }

                // When fed by PushEventFilterFlow, unknown types are dropped before reaching here;
                // this repeats the check for any other source.
                val smartActionType = SmartActionType.fromValue(pushType) ?: run {
                    Logger.w("No smart action type in push $pushType")
                    return@mapping null
                }
                Logger.d("Received the smart action type: $smartActionType")
                // Types without a branch here map to null.
                when (smartActionType) {
                    SmartActionType.PHOTO -> PhotoSmartActionPushEvent(
                        smartActionId,
                        commClass,
                        communicationId,
                        message
                    )
                    SmartActionType.SCREENSHOT -> ScreenshotSmartActionPushEvent(
                        smartActionId,
                        commClass,
                        communicationId,
                        message
                    )
                    SmartActionType.TEXT -> TextSmartActionPushEvent(
                        smartActionId,
                        commClass,
                        communicationId,
                        message
                    )
                    SmartActionType.VIDEO -> VideoSmartActionPushEvent(
                        smartActionId,
                        commClass,
                        communicationId,
                        message
                    )
                    SmartActionType.VERIFICATION -> VerificationSmartActionPushEvent(
                        smartActionId,
                        commClass,
                        communicationId,
                        message
                    )
                    SmartActionType.COBROWSE -> CobrowseSmartActionPushEvent(
                        smartActionId,
                        commClass,
                        communicationId,
                        message
                    )
                    else -> null
                }
            }
            else -> null
        }

        // Null results are still emitted, so downstream sees a value for every push, including
        // ones that failed to map.
        downstream.emit(result)
    }
}
