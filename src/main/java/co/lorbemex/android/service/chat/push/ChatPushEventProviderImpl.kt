/*
 * Builds the chat event pipeline once per instance: shared push events are filtered to those with
 * a notification type, mapped to chat events, and nulls are dropped. The companion builds check-in
 * events from stringified push data.
 */
package co.lorbemex.android.service.chat.push

import co.lorbemex.android.push.PushEventProviderImpl
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull

class ChatPushEventProviderImpl : ChatPushEventProvider {

    /**
     * getEvents returns this same flow each call, and collecting it starts a collection of
     * eventState.
     */
    private val events: Flow<ChatPushEvent> =
        ChatEventMapFlow(ChatEventFilterFlow(PushEventProviderImpl.eventState, this), this).filterNotNull()

    override fun getEvents(): Flow<ChatPushEvent> {
        return events
    }

    companion object {
        fun create(notificationType: String, data: Map<String, String?>): ChatPushEvent? {
            // Returns null before the type is checked when chat_id is absent or not an integer,
            // for example "12a".
            val chatId = data["chat_id"]?.toIntOrNull() ?: return null
            val channelSid = data["channel_sid"]
            return when (notificationType) {
                "chat_check_in_required" -> {
                    val reason: String? = data["reason"]
                    CheckInRequired(chatId, reason)
                }
                "chat_check_in_timed_out" -> {
                    CheckInTimedOut(chatId)
                }
                else -> null
            }
        }
    }
}
