/*
 * Exposes a nullable flow of IVR call events to subscribers.
 */
package co.lorbemex.android.push.inappivrcall

import kotlinx.coroutines.flow.Flow

interface IVRCallPushEventProvider {
    val events: Flow<IVRCallPushEvent?>
}
