/*
 * Drops push events that lack a notification type and forwards the rest unchanged to the wrapped
 * collector.
 */
package co.lorbemex.android.push.inappivrcall

import co.lorbemex.android.push.PushEvent

import kotlinx.coroutines.flow.FlowCollector

class IVRCallFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val ivrCallPushEventProvider: IVRCallPushEventProviderImpl
) : FlowCollector<T> {
    // Passes on only pushes that carry a notification type
    override suspend fun emit(value: T) {
        val data = (value as PushEvent).eventData
        val type = (data["ujet_noti_type"] as String?)
            ?: (data["noti_type"] as String?)
        // An empty first key still blocks the fallback, so that event is dropped.
        if (type.isNullOrEmpty()) return

        downstream.emit(value)
    }
}
