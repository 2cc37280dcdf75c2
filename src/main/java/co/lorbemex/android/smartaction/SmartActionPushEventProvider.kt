package co.lorbemex.android.smartaction

import kotlinx.coroutines.flow.Flow

/**
 * Smart Action push event provider
 */
internal interface SmartActionPushEventProvider {
    /**
     * Receives smart action push events
     */
    val smartActionEvents: Flow<SmartActionPushEvent?>
}
