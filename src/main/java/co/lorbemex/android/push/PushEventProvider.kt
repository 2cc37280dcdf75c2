package co.lorbemex.android.push

import kotlinx.coroutines.flow.SharedFlow

/**
 * Source of the push messages the host hands to the SDK.
 */
interface PushEventProvider {
    val eventState: SharedFlow<PushEvent>
}
