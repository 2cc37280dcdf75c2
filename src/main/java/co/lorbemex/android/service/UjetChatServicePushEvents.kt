/*
 * Collects the service's push events with a fresh ChatPushEventCollector while its lifecycle is at
 * least CREATED, suspending until the service is destroyed.
 */
package co.lorbemex.android.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun UjetChatService.collectPushEvents() {
    repeatOnLifecycle(Lifecycle.State.CREATED) {
        pushEventProvider.value.getEvents().collect(ChatPushEventCollector(this@collectPushEvents))
    }
}
