package co.lorbemex.android.push.generic

import android.content.Context

import co.lorbemex.android.app.common.UjetNotificationManager
import co.lorbemex.android.commons.util.MainLooper

internal object GenericPushEventHandler {

    /**
     * Posts configured notification on the main thread.
     */
    fun postConfiguredNotification(context: Context) {
        // Posting to the main looper lets this be called from any thread.
        MainLooper.post { showConfiguredNotification(context) }
    }

    private fun showConfiguredNotification(context: Context) {
        UjetNotificationManager(context).showNotification(100000, "Push notification successfully configured!")
    }

}
