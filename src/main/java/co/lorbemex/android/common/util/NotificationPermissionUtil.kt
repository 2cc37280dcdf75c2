/*
 * Records a denied notification permission as a string flag in the app's private preferences;
 * apply writes it asynchronously.
 */
package co.lorbemex.android.common.util

import android.content.Context

object NotificationPermissionUtil {
    fun markNotificationPermissionDenied(context: Context) {
        context.getSharedPreferences("co.lorbemex.android.preferences.app.internal_data", Context.MODE_PRIVATE)
                .edit()
                .putString("notification_permission_status", "notification_permission_denied")
                .apply()

    }
}
