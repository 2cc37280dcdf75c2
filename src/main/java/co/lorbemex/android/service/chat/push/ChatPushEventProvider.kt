/*
 * Source of parsed chat push events, exposed as a non-null flow.
 */
package co.lorbemex.android.service.chat.push

import kotlinx.coroutines.flow.Flow

interface ChatPushEventProvider {

    fun getEvents(): Flow<ChatPushEvent>

}
