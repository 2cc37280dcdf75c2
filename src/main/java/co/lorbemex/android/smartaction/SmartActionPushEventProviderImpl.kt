/*
 * Exposes the shared push event state as typed smart action events, filtered, mapped and
 * deduplicated in that order.
 */
package co.lorbemex.android.smartaction

import co.lorbemex.android.push.PushEventProviderImpl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Smart Action push event provider implementation
 */
internal class SmartActionPushEventProviderImpl : SmartActionPushEventProvider {
    /**
     * Because the events are data classes, equality lets a repeated identical push, or consecutive
     * nulls, pass only once.
     */
    override val smartActionEvents: Flow<SmartActionPushEvent?> =
        PushEventProviderImpl.eventState
            .PushEventFilterFlow()
            .PushEventMapFlow(this)
            .distinctUntilChanged()
}
