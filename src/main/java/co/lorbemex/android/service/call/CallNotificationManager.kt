/*
 * Shows the ongoing call as a foreground-service notification with mute and speaker buttons, and
 * toggles the service's in-call state when those buttons fire. buildNotification assembles the
 * notification. showForegroundNotification promotes the service to the foreground with that
 * notification and registers stickyReceiver for the two button broadcasts.
 * hideForegroundNotification cancels the notification and unregisters the receiver. The
 * foregroundStarted flag gates both, so repeated show or hide calls do nothing until the opposite
 * call runs.
 */
package co.lorbemex.android.service.call

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import co.lorbemex.android.R
import co.lorbemex.android.app.common.UjetNotificationManager
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.service.UjetCallService

class CallNotificationManager(
    val service: UjetCallService
) : UjetNotificationManager(service) {
    /**
     * The channel is created once per instance, before any notification on "ujet_call_channel" is
     * built.
     */
    init {
        createNotificationChannel(
            "ujet_call_channel",
            R.string.ujet_common_call, NotificationManagerCompat.IMPORTANCE_DEFAULT
        )
    }

    /**
     * Set at the end of show and cleared at the end of hide, so the receiver is registered at most
     * once between them.
     */
    var foregroundStarted = false

    fun buildNotification(contentText: String): Notification {
        val builder: NotificationCompat.Builder =
            createNotificationBuilder("ujet_call_channel")
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ujet_ic_call_white_img)
                .setCategory(Notification.CATEGORY_CALL)

        // From Android 12 (API S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is added only there.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        // Build mute toggle action
        builder.addAction(
            R.drawable.ujet_ic_mute_img, service.getString(R.string.ujet_incall_mute),
            PendingIntent.getBroadcast(context,
                1, Intent("b_mute_internal"), flags)
        )
        // Build speaker toggle action
        builder.addAction(
            R.drawable.ujet_ic_volume_img, service.getString(R.string.ujet_incall_speaker),
            PendingIntent.getBroadcast(context,
                2, Intent("b_speaker_internal"), flags)
        )

        // Uses 100012, the same id passed to startForeground and cancelNotification.
        builder.setContentIntent(createPendingIntent(100012))

        return builder.build()
    }

    fun showForegroundNotification(contentText: String) {
        // Returns early when already in the foreground, so a second call neither rebuilds the
        // notification nor registers the receiver twice.
        if (foregroundStarted) return
        val notification: Notification =
            buildNotification(contentText)
        // Update service to foreground
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            // Only above API 33 (TIRAMISU) is the microphone foreground-service type passed; lower
            // levels use the two-argument form.
            service.startForeground(
                100012, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            service.startForeground(100012, notification)
        }
        Logger.d("Start CallService as a foreground")
        // An IllegalArgumentException from registration is swallowed, and foregroundStarted is
        // still set afterwards.
        try {
            val intents = IntentFilter()
            intents.addAction("b_mute_internal")
            intents.addAction("b_speaker_internal")
            // The receiver is registered as not exported on every API level, so only broadcasts
            // from this app reach it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    stickyReceiver, intents,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                ContextCompat.registerReceiver(
                    context, stickyReceiver, intents,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
        } catch (ignored: IllegalArgumentException) {
        }
        foregroundStarted = true
    }

    /**
     * Removes the foreground notification and stops listening to its mute and speaker actions.
     */
    fun hideForegroundNotification() {
        // Without an earlier show there is nothing to cancel or unregister.
        if (!foregroundStarted) return
        cancelNotification(100012)
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that exception is ignored here.
            context.unregisterReceiver(stickyReceiver)
        } catch (ignored: IllegalArgumentException) {
        }
        foregroundStarted = false
    }

    val stickyReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            // Each broadcast inverts one flag in service.inCallState and then asks the service to
            // apply it; any other action is ignored.
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "b_mute_internal" -> {
                        service.inCallState.muted =
                            !service.inCallState.muted
                        service.updateMute()
                    }
                    "b_speaker_internal" -> {
                        service.inCallState.speakerOn =
                            !service.inCallState.speakerOn
                        service.updateSpeaker()
                    }
                }
            }
        }
}
