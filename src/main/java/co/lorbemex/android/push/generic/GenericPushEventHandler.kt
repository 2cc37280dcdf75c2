package co.lorbemex.android.push.generic

import android.content.Context

import co.lorbemex.android.activity.incomingcall.IncomingCallNotificationManager
import co.lorbemex.android.app.common.UjetNotificationManager
import co.lorbemex.android.internal.Injection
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

    /**
     * Fetches the call; IncomingCallCallback opens the incoming call screen if it is still active.
     */
    fun startIncomingCallActivity(
        callId: Int,
        context: Context,
        notificationManager: IncomingCallNotificationManager
    ) {
        Injection.provideApiManager(context)
            .getCall(callId, IncomingCallCallback(callId, context, notificationManager))
    }
}
