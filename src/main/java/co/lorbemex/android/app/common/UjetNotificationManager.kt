package co.lorbemex.android.app.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import co.lorbemex.android.R
import co.lorbemex.android.activity.UjetActivity

/**
 * Base of the SDK's notification managers: channels, builders and posting of notifications that
 * bring the user back to the SDK.
 */
open class UjetNotificationManager(context: Context) {

    val context: Context = context.applicationContext

    private val notificationManager = NotificationManagerCompat.from(this.context)

    /**
     * Creates the channel [id] (Android O and later); creating an existing channel updates it.
     */
    fun createNotificationChannel(id: String, @StringRes titleResId: Int, importance: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(id, context.getString(titleResId), importance)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
    }

    /**
     * A builder of a notification on the channel [channelId], with the app's icon, that
     * disappears when tapped.
     */
    fun createNotificationBuilder(channelId: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setAutoCancel(true)

    /**
     * An intent that opens the SDK again.
     */
    fun createPendingIntent(requestCode: Int): PendingIntent {
        val intent = Intent(context, UjetActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        return PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Posts [message] as notification [id] that opens the SDK when tapped.
     */
    fun showNotification(id: Int, message: String) {
        createNotificationChannel(DEFAULT_CHANNEL_ID, R.string.ujet_common_support, NotificationManager.IMPORTANCE_DEFAULT)
        val notification = createNotificationBuilder(DEFAULT_CHANNEL_ID)
            .setContentText(message)
            .setContentIntent(createPendingIntent(id))
            .build()
        try {
            notificationManager.notify(id, notification)
        } catch (e: SecurityException) {
            // The user has not allowed notifications.
        }
    }

    fun cancelNotification(id: Int) {
        notificationManager.cancel(id)
    }

    private companion object {
        const val DEFAULT_CHANNEL_ID = "ujet_notification"
    }
}
