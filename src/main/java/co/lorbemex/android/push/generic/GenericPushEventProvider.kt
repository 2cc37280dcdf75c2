/*
 * Exposes parsed push events, where null marks an unrecognised type.
 */
package co.lorbemex.android.push.generic

import kotlinx.coroutines.flow.Flow

internal interface GenericPushEventProvider {
    val events: Flow<GenericPushEvent?>
}
