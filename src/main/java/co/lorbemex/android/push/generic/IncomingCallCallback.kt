/*
 * Handles the result of fetching a call for an incoming-call push. The incoming call screen opens
 * only for a 200 response whose call matches the requested id and is still active.
 */
package co.lorbemex.android.push.generic

import android.content.Context
import android.content.Intent
import android.os.Build

import co.lorbemex.android.activity.incomingcall.IncomingCallNotificationManager
import co.lorbemex.android.activity.incomingcall.UjetIncomingCallActivity
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.common.util.ApplicationUtil
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import java.net.HttpURLConnection

internal class IncomingCallCallback(
        private val callId: Int,
        private val context: Context,
        private val notificationManager: IncomingCallNotificationManager
) : ApiCallback<Call> {
    override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<Call>) {
        val call = response.body
        if (response.statusCode == HttpURLConnection.HTTP_OK && call != null) {
            // A mismatched id or an inactive call status is logged and otherwise ignored.
            if (call.id == callId && call.callStatus?.isActive() == true) {
                Logger.d("Start UjetIncomingCallActivity for call %d", call.id)

                // On Android 10 and later a background app can't reliably start activities itself,
                // so a notification is shown first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ApplicationUtil.isAppInForeground(context)) {
                    // display this notification on Android 10+ when the app is not in foreground
                    notificationManager.showIncomingCallNotification(call.agent?.displayName ?: "", call.id)
                }
                // The call's VoIP provider is saved before the incoming call activity is launched.
                Injection.provideLocalRepository(context).preferredVoipProvider =
                    call.voipProvider

                val intent = UjetIncomingCallActivity.getIntent(context,
                        call.id)
                context.startActivity(intent)
            } else {
                Logger.d("Call %d was already %s", call.id, call.callStatus?.name)
            }
        }
    }

    /**
     * A network failure is only logged, and no screen or notification is shown.
     */
    override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
        Logger.w("Can't get call $callId")
    }

}
