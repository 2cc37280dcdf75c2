/*
 * Wraps a push event flow so each collection routes events through PushEventFilterCollector, which
 * drops those that are not smart action pushes.
 */
package co.lorbemex.android.smartaction

import co.lorbemex.android.push.PushEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] implementation
 *
 * This only passes elements satisfying the predicate
 */
internal class PushEventFilterFlow(
    private val source: Flow<PushEvent>
) : Flow<PushEvent> {

    suspend override fun collect(collector: FlowCollector<PushEvent>) {
        source.collect(PushEventFilterCollector(collector))
    }
}

/**
 * Extension form used to chain the filter onto a flow.
 */
internal fun Flow<PushEvent>.PushEventFilterFlow() = PushEventFilterFlow(this)
