/*
 * Routes each chat push event from the service's event flow. Check-in events go straight to the
 * service. Any other event is dropped unless its chatId matches the id of the chat manager's
 * current communication. A matching event then, by its type, refreshes the chat, updates the last
 * chat id, goes to the check-in manager, or shows a notification. Every notification uses id
 * 100001.
 */
package co.lorbemex.android.service

import co.lorbemex.android.R
import co.lorbemex.android.common.util.ApplicationUtil
import co.lorbemex.android.service.chat.push.ChatAssigned
import co.lorbemex.android.service.chat.push.ChatChannelCreated
import co.lorbemex.android.service.chat.push.ChatDismissed
import co.lorbemex.android.service.chat.push.ChatEnded
import co.lorbemex.android.service.chat.push.ChatMessageReceived
import co.lorbemex.android.service.chat.push.ChatPushEvent
import co.lorbemex.android.service.chat.push.ChatTransferred
import co.lorbemex.android.service.chat.push.CheckInRequired
import co.lorbemex.android.service.chat.push.CheckInTimedOut
import co.lorbemex.android.service.chat.push.CustomNotification
import kotlinx.coroutines.flow.FlowCollector

internal class ChatPushEventCollector(private val service: UjetChatService) : FlowCollector<ChatPushEvent> {
    override suspend fun emit(value: ChatPushEvent) {
        // Check-in events are passed to the service before the chat id is checked
        if (value is CheckInRequired || value is CheckInTimedOut) {
            service.handlePushEvent(value)
            return
        }

        // With no chat manager or no communication, the id compares against null, so an event with
        // a non-null chatId is dropped.
        val chatService = service
        val notificationManager = service.notificationManager

        // Parse push messages
        if ((value.chatId) != chatService.chatManager?.communication?.id) {
            // Not same chat.
            return
        } else if (value is ChatAssigned) {
            chatService.chatManager?.refreshChat()
            if (value.endUserMessage != null && !chatService.shouldSuppressNotifications()) {
                // Shown only when the event carries a message and the service does not suppress
                // notifications.
                notificationManager?.showNotification(100001, value.endUserMessage)
            }
        } else if (value is ChatEnded) {
            // The ended event reaches the check-in manager before the chat is refreshed.
            chatService.checkInManager.value.handlePushEvent(value)
            chatService.chatManager?.refreshChat()

            // Push message shown when the app is running in background.
            if (value.endUserMessage != null) {
                // Unlike the other branches, this ignores shouldSuppressNotifications. It shows
                // the message when the app is in the background or isFeatureEnabled returns true.
                if (!ApplicationUtil.isAppInForeground(chatService) || chatService.isFeatureEnabled()) {
                    notificationManager?.showNotification(100001, value.endUserMessage)
                }
            }
        } else if (value is ChatChannelCreated) {
            chatService.chatManager?.refreshChat()
        } else if (value is ChatDismissed) {
            chatService.chatManager?.refreshChat()
            if (!chatService.shouldSuppressNotifications() && notificationManager != null) {
                // Uses a fixed string resource, not text from the event.
                notificationManager.showNotification(100001, chatService.getString(R.string.ujet_push_chat_dismissed))
            }
        } else if (value is ChatMessageReceived) {
            if (value.endUserMessage != null && !chatService.shouldSuppressNotifications()) {
                notificationManager?.showNotification(100001, value.endUserMessage)
            }
        } else if (value is ChatTransferred) {
            // The chat id check above has passed, so the value stored here equals the current
            // communication id.
            chatService.lastChatId = value.chatId
            chatService.chatManager?.refreshChat()
        } else if (value is CustomNotification) {
            chatService.chatManager?.refreshChat()
            // Push message shown only when the app is running in background.
            if (!ApplicationUtil.isAppInForeground(chatService) && notificationManager != null) {
                // Only shown in the background, with no suppression check and no null check on
                // endUserMessage.
                notificationManager.showNotification(100001, value.endUserMessage)
            }
        }
    }
}
