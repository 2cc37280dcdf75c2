/*
 * Relays raw push payloads to subscribers of a process-wide shared flow.
 */
package co.lorbemex.android.push

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

object PushEventProviderImpl: PushEventProvider {
    /**
     * This flow has no replay, so subscribers only see pushes that arrive after they start
     * collecting.
     */
    private val events = MutableSharedFlow<PushEvent>()
    override val eventState: SharedFlow<PushEvent> = events.asSharedFlow()

    fun onPushMessage(pushData: Map<String, Any?>) {
        // A new scope on the Default dispatcher is made for each push, so a suspended emit never
        // blocks the caller.
        val coroutineScope = CoroutineScope(Job() + Dispatchers.Default)
        coroutineScope.launch {
            events.emit(PushEvent(eventData = pushData))
        }
    }
}
