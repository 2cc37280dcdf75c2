/*
 * Exposes call-related push notifications as a stream of CallPushEvent values.
 */
package co.lorbemex.android.service.call.push

import kotlinx.coroutines.flow.Flow

interface CallPushEventProvider {
    val events: Flow<CallPushEvent>
}
