/*
 * Forwards to the downstream collector only push events with a smart action type, a
 * "smart_action_id" key and a type that SmartActionType recognizes.
 */
package co.lorbemex.android.smartaction

import co.lorbemex.android.push.PushEvent
import co.lorbemex.android.smartaction.data.SmartActionType

import kotlinx.coroutines.flow.FlowCollector

internal class PushEventFilterCollector(
    private val downstream: FlowCollector<PushEvent>
) : FlowCollector<PushEvent> {

    override suspend fun emit(value: PushEvent) {
        val pushType = value.getSmartActionType()
        // Only the key's presence is checked here; events that fail any check are dropped with
        // nothing emitted.
        if (pushType != null && value.eventData.containsKey("smart_action_id")) {
            if (SmartActionType.fromValue(pushType) != null) {
                downstream.emit(value)
            }
        }
    }
}
