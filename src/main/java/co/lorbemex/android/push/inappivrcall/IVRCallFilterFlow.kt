/*
 * Wraps a flow so each collect call collects the origin anew through a fresh filtering collector,
 * which forwards only typed events.
 */
package co.lorbemex.android.push.inappivrcall

import co.lorbemex.android.push.PushEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IVRCallFilterFlow(
    private val origin: Flow<PushEvent>,
    private val ivrCallPushEventProvider: IVRCallPushEventProviderImpl
) : Flow<PushEvent> {

    override suspend fun collect(collector: FlowCollector<PushEvent>) {
        origin.collect(IVRCallFilterCollector(collector, ivrCallPushEventProvider))
    }

}
