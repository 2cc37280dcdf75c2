/*
 * Runs when an incoming-call notification goes unanswered. It removes the notification and drops
 * the manager's timeout handler. If the call service is not running, it also reports the call to
 * the server as failed, with an end-user rejection reason.
 */
package co.lorbemex.android.activity.incomingcall;

import co.lorbemex.android.api.request.CallUpdateRequest;
import co.lorbemex.android.common.util.ServiceUtil;
import co.lorbemex.android.data.constant.CallFailReason;
import co.lorbemex.android.data.constant.CallStatus;
import co.lorbemex.android.libs.logger.Logger;
import co.lorbemex.android.service.UjetCallService;

class IncomingCallNotificationManager$1 implements Runnable {

    /**
     * Call id captured when the timeout was posted, so the report names that call even if the
     * manager's own callId has changed since.
     */
    public final int callId;

    public final IncomingCallNotificationManager manager;

    public IncomingCallNotificationManager$1(IncomingCallNotificationManager manager, int callId) {
        this.manager = manager;
        this.callId = callId;
    }

    @Override
    public final void run() {
        IncomingCallNotificationManager manager = this.manager;
        manager.cancelNotification(100013);
        // Clearing and nulling the handler makes the next showIncomingCallNotification build a
        // fresh one.
        manager.timeoutHandler.removeCallbacksAndMessages(null);
        manager.timeoutHandler = null;
        boolean isServiceRunning = ServiceUtil.isServiceRunning(this.manager.appContext, UjetCallService.class);
        if (!isServiceRunning) {
            IncomingCallNotificationManager target = this.manager;
            int callId = this.callId;
            CallUpdateRequest request = new CallUpdateRequest(CallStatus.Failed, CallFailReason.EndUserRejected, "The incoming scheduled call is canceled by end user");
            target.apiManager.updateCall(callId, request, new IncomingCallNotificationManager$2(target, callId));
            Logger.d("Canceled the incoming call %d by timeout", new Object[]{this.callId});
        }

    }
}
