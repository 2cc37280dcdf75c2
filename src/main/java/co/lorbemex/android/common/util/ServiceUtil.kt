package co.lorbemex.android.common.util

import android.app.ActivityManager
import android.app.Service
import android.content.Context

/**
 * Looks up the SDK's running services.
 */
object ServiceUtil {

    /**
     * @return `true` while [serviceClass] runs in this app.
     */
    @JvmStatic
    fun isServiceRunning(context: Context, serviceClass: Class<out Service>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        @Suppress("DEPRECATION")
        return manager.getRunningServices(Int.MAX_VALUE).any {
            it.service.className == serviceClass.name && it.service.packageName == context.packageName
        }
    }
}
