package co.lorbemex.android.smartaction

import co.lorbemex.android.push.PushEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] implementation
 *
 * This maps each push event to a smart action push event, or to null when it cannot be mapped
 */
internal class PushEventMapFlow(
    private val source: Flow<PushEvent>,
    private val impl: SmartActionPushEventProviderImpl
) : Flow<SmartActionPushEvent?> {
    /**
     * Each collect wraps the collector, so every push from upstream produces exactly one emission
     * downstream.
     */
    suspend override fun collect(collector: FlowCollector<SmartActionPushEvent?>) {
        source.collect(SmartActionEventMappingCollector(collector, impl))
    }
}

/**
 * Extension form for chaining after the filter step.
 */
internal fun Flow<PushEvent>.PushEventMapFlow(
    impl: SmartActionPushEventProviderImpl
) = PushEventMapFlow(this, impl)
