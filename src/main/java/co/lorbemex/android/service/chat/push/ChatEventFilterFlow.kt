package co.lorbemex.android.service.chat.push

import co.lorbemex.android.push.PushEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that passes on only the PushEvents from upstream that carry a notification type.
 */
class ChatEventFilterFlow(
    private val upstream: Flow<PushEvent>,
    private val provider: ChatPushEventProviderImpl
) : Flow<PushEvent> {
    /**
     * A non-null ujet_noti_type wins over noti_type. If it is present but empty, noti_type is not
     * consulted and the push is dropped.
     */
    override suspend fun collect(collector: FlowCollector<PushEvent>) {
        upstream.collect { pushEvent ->
            val type = pushEvent.eventData["ujet_noti_type"]
                ?: pushEvent.eventData["noti_type"]
            if (!type?.toString().isNullOrEmpty()) {
                collector.emit(pushEvent)
            }
        }
    }
}
