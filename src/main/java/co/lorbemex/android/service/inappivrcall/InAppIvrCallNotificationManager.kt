package co.lorbemex.android.service.inappivrcall

import androidx.core.app.NotificationManagerCompat
import co.lorbemex.android.R
import co.lorbemex.android.app.common.UjetNotificationManager
import co.lorbemex.android.service.UjetInAppIvrCallService

/**
 * Notifications of the in-app IVR call service: the foreground notification of the ongoing call
 * and the messages sent during it.
 */
internal class InAppIvrCallNotificationManager(
    val service: UjetInAppIvrCallService
) : UjetNotificationManager(service) {

    /**
     * Set once the service was put in the foreground with this manager's notification.
     */
    var isForeground = false

    /**
     * The channel must exist before the foreground notification is posted to it.
     */
    init {
        createNotificationChannel(
            "ujet_support_call_channel",
            R.string.ujet_ivr_call_support_call, NotificationManagerCompat.IMPORTANCE_DEFAULT
        )
    }
}
