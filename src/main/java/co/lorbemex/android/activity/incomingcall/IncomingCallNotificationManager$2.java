/*
 * Handles the server's reply to the timeout's call-failure update. Whatever the outcome, it clears
 * the stored call, records in the key-value store that the incoming call was canceled, then logs
 * the result.
 */
package co.lorbemex.android.activity.incomingcall;

import co.lorbemex.android.api.lib.ApiCallback;
import co.lorbemex.android.api.lib.ApiResponse;
import co.lorbemex.android.api.lib.HttpRequest;
import co.lorbemex.android.data.constant.KVSType;
import co.lorbemex.android.libs.logger.Logger;
import co.lorbemex.android.data.model.Call;

class IncomingCallNotificationManager$2 implements ApiCallback<Call> {

    public final int callId;

    public final IncomingCallNotificationManager manager;

    public IncomingCallNotificationManager$2(IncomingCallNotificationManager manager, int callId) {
        this.manager = manager;
        this.callId = callId;
    }

    @Override
    public final void onFailure(HttpRequest request, Throwable error) {
        // The failure path clears local state just as the success path does, so a network error
        // cannot leave the call stored as active.
        IncomingCallNotificationManager manager = this.manager;
        // Make sure the session doesn't remain active
        manager.localRepository.setCall(null);
        manager.localRepository.setKVS(KVSType.IncomingCallCanceled, "yes");
        Logger.error(error, "Failed to cancel the scheduled call: %d with http code: %d", new Object[]{this.callId});
    }

    @Override
    public final void onResponse(HttpRequest request, ApiResponse<Call> response) {
        IncomingCallNotificationManager manager = this.manager;
        // Make sure the session doesn't remain active
        manager.localRepository.setCall(null);
        manager.localRepository.setKVS(KVSType.IncomingCallCanceled, "yes");
        // Only HTTP 200 counts as a successful cancel; any other status is logged as a failure
        // with its code, with local state already cleared either way.
        if (response.statusCode == 200) {
            Logger.d("Succeeded to cancel the scheduled call: %d", new Object[]{this.callId});
        } else {
            Logger.d("Failed to cancel the scheduled call: %d with http code: %d", new Object[]{this.callId, response.statusCode});
        }
    }
}
