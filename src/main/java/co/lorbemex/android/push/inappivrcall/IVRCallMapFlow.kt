/*
 * Wraps a push flow so each collect runs the origin through a mapping collector, yielding an IVR
 * call event or null per push.
 */
package co.lorbemex.android.push.inappivrcall

import co.lorbemex.android.push.PushEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IVRCallMapFlow(
    private val origin: Flow<PushEvent>,
    private val ivrCallPushEventProvider: IVRCallPushEventProviderImpl
) : Flow<IVRCallPushEvent?> {

    override suspend fun collect(collector: FlowCollector<IVRCallPushEvent?>) {
        origin.collect(IVRCallMapCollector(collector, ivrCallPushEventProvider))
    }

}
