/*
 * Turns the chat service into a foreground service that shows one ongoing chat notification. The
 * init block registers the chat channel on Android O and later, before any notification is built
 * on it. showForegroundNotification builds that notification and starts the foreground state only
 * once.
 */
package co.lorbemex.android.service.chat

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Build
import co.lorbemex.android.R
import co.lorbemex.android.app.common.UjetNotificationManager
import co.lorbemex.android.service.UjetChatService

/**
 * Manage notifications during the chat main on-going session and the chat is in session.
 */
internal class ChatNotificationManager(private val chatService: UjetChatService)
    : UjetNotificationManager(chatService) {

    companion object {
        private const val ONGOING_NOTIFICATION_ID = 100002

        private const val CHANNEL_CHAT = "ujet_chat_channel"
    }

    /**
     * Set after the first startForeground call and never cleared here, so later calls to
     * showForegroundNotification return at once.
     */
    private var foregroundStarted = false

    var pendingStatus: Pair<*, *>? = null

    init {
        // Creates notification channels only for Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(CHANNEL_CHAT, R.string.ujet_channel_menu_chat, NotificationManager.IMPORTANCE_DEFAULT)
        }
    }

    fun showForegroundNotification() {
        if (foregroundStarted) return
        val ongoingChatMessage = context
            .getString(R.string.ujet_chat_notification_sticky_ongoing_chat)
        val builder = createNotificationBuilder(CHANNEL_CHAT).setContentText(ongoingChatMessage)
            .setVisibility(1)
            .setPriority(2)
            .setSmallIcon(R.drawable.ujet_ic_chat_white_img)
            .setOngoing(true)
            .setContentIntent(createPendingIntent(ONGOING_NOTIFICATION_ID))
            .setCategory(Notification.CATEGORY_MESSAGE)
        val notification = builder.build()
        // Above API level 33, the three-argument startForeground declares the remote-messaging
        // service type; lower levels use the two-argument form.
        if (Build.VERSION.SDK_INT > 33) {
            val foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
            chatService.startForeground(ONGOING_NOTIFICATION_ID, notification,
                foregroundServiceType)
        } else {
            chatService.startForeground(ONGOING_NOTIFICATION_ID, notification)
        }
        foregroundStarted = true
    }
}
