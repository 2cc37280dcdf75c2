/*
 * Turns each upstream push into one ChatPushEvent or null. The type is read from "ujet_noti_type",
 * falling back to "noti_type", and picks a branch, and payload values are stringified first so
 * every branch parses them the same way. Several branches need an integer chat_id plus one more
 * field, and a missing field logs a warning and leaves the result null. Unknown types also yield
 * null, so consumers must drop nulls, as ChatPushEventProviderImpl does with filterNotNull.
 */
package co.lorbemex.android.service.chat.push

import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.push.PushEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps pushEvents into ChatPushEvents from upstream; unknown or incomplete pushes become null.
 */
class ChatEventMapFlow(
    private val upstream: Flow<PushEvent>,
    private val provider: ChatPushEventProviderImpl
) : Flow<ChatPushEvent?> {

    /**
     * Each call collects upstream anew, so two collectors get two separate upstream collections.
     */
    override suspend fun collect(collector: FlowCollector<ChatPushEvent?>) {
        upstream.collect { pushEvent ->
            val type = pushEvent.eventData["ujet_noti_type"]
                ?: pushEvent.eventData["noti_type"]
            // Push payload values are read as text.
            val data = pushEvent.eventData.mapValues { it.value?.toString() }
            // Stays null unless a branch builds an event, and that null is what gets emitted for
            // unmatched types and incomplete payloads.
            var event: ChatPushEvent? = null
            // Matching is exact string equality, so a value differing in case or spacing falls
            // through to the empty else branch.
            when (type) {
                "chat_message_sent" -> {
                    // toIntOrNull gives null on a non-numeric chat_id, so that push yields null
                    // like a missing one. The check-in branches go through create, which also
                    // returns null.
                    val chatId = data["chat_id"]?.toIntOrNull()
                    if (chatId != null) {
                        // The assignment inside let makes the lambda return Unit, which is
                        // non-null, so the elvis warning runs only when message is missing.
                        data["message"]?.let { message ->
                            event = ChatMessageReceived(chatId, message)
                        } ?: Logger.w("No chat message in push $type")
                    } else {
                        Logger.w("No chat id in push $type")
                    }
                }
                "chat_assigned" -> {
                    val chatId = data["chat_id"]?.toIntOrNull()
                    if (chatId != null) {
                        data["message"]?.let { message ->
                            event = ChatAssigned(chatId, message)
                        } ?: Logger.w("No chat message in push $type")
                    } else {
                        Logger.w("No chat id in push $type")
                    }
                }
                "chat_dismissed" -> {
                    val chatId = data["chat_id"]?.toIntOrNull()
                    if (chatId != null) {
                        // Dismissal needs only the chat id, and no message is read.
                        event = ChatDismissed(chatId)
                    } else {
                        Logger.w("No chat id in push $type")
                    }
                }
                "chat_channel_created" -> {
                    val chatId = data["chat_id"]?.toIntOrNull()
                    if (chatId != null) {
                        // Here channel_sid, not message, is the required second field, and a
                        // missing one leaves event null.
                        data["channel_sid"]?.let { channelSid ->
                            event = ChatChannelCreated(chatId, channelSid)
                        } ?: Logger.w("No channel sid in push $type")
                    } else {
                        Logger.w("No chat id in push $type")
                    }
                }
                "chat_ended" -> {
                    val chatId = data["chat_id"]?.toIntOrNull()
                    if (chatId != null) {
                        data["message"]?.let { message ->
                            event = ChatEnded(chatId, message)
                        } ?: Logger.w("No chat message in push $type")
                    } else {
                        Logger.w("No chat id in push $type")
                    }
                }
                "custom" -> {
                    val chatId = data["chat_id"]?.toIntOrNull()
                    if (chatId != null) {
                        data["message"]?.let { message ->
                            event = CustomNotification(chatId, message)
                        } ?: Logger.w("No chat message in push $type")
                    } else {
                        Logger.w("No chat id in push $type")
                    }
                }
                "transferred" -> {
                    // This branch matches "transferred" without the "chat_" prefix and needs only
                    // chat_id.
                    val chatId = data["chat_id"]?.toIntOrNull()
                    if (chatId != null) {
                        val agentId = data["agent_id"]?.toIntOrNull()
                        event = ChatTransferred(chatId)
                    } else {
                        Logger.w("No chat id in push chat_transferred")
                    }
                }
                "chat_check_in_timed_out" -> {
                    // Both check-in types pass the same stringified map, and create parses chat_id
                    // again itself.
                    event = ChatPushEventProviderImpl.create("chat_check_in_timed_out", data)
                }
                "chat_check_in_required" -> {
                    event = ChatPushEventProviderImpl.create("chat_check_in_required", data)
                }
                else -> {
                }
            }

            // Exactly one value, possibly null, is emitted per upstream push, whichever branch
            // ran.
            collector.emit(event)
        }
    }
}
