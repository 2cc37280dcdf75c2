/*
 * Handles the server's list of a user's in-progress calls by PATCHing each one to Failed and
 * reporting through a TaskCallback, with EndCallsWaitCallback counting the updates.
 * CreateCallCallback drives it and passes a CreateCallTaskCallback, the type this class casts its
 * callback to.
 */
package co.lorbemex.android.api

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.TaskCallbackWrapper
import co.lorbemex.android.api.request.CallUpdateRequest
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.data.constant.CallFailReason
import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.data.model.Call
import java.net.HttpURLConnection

/**
 * Cancel in-progress calls.
 * cf) co.lorbemex.android.api.CreateCallCallback
 */
internal class CancelCallsInProgressCallback(private val mApiManager: ApiManager,
                                    private val mCallback: TaskCallback<Array<Call>>) : ApiCallback<Array<Call>>{

    /**
     * A transport failure sends no cancellations and reports plain task failure.
     */
    override fun onFailure(request: HttpRequest, throwable: Throwable) {
        mCallback.onTaskFailure()
    }

    override fun onResponse(request: HttpRequest, response: ApiResponse<Array<Call>>) {
        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            val calls = response.body

            // A null or empty body leaves nothing to cancel, so success is reported at once with
            // an empty array and no updates are sent.
            if (calls.isNullOrEmpty()) {
                mCallback.onTaskSuccess(arrayOf<Call>())
                return
            }

            // There can be multiple in-progress calls so we have to know when all calls are cancelled.
            val endCallsWaitCallback = EndCallsWaitCallback(
                    mCallback as CreateCallTaskCallback,
                    calls.size)
            // Every call gets one updateCall with a fresh taskCallback() from the shared waiter,
            // e.g. 3 calls give a waiter sized 3 and three PATCH requests.
            for (call in calls) {
                var reason: CallFailReason? = null
                var userFriendlyMessage: String? = null
                // Scheduled maps to EndUserCanceled, while Queued and Assigned map to
                // EndUserAbandoned; any other or null status still gets the Failed update, but
                // with a null reason and message.
                if (call.callStatus != null
                        && (call.callStatus == CallStatus.Scheduled
                                || call.callStatus == CallStatus.Queued
                                || call.callStatus == CallStatus.Assigned)) {

                    reason = if (call.callStatus == CallStatus.Scheduled)
                        CallFailReason.EndUserCanceled
                    else
                        CallFailReason.EndUserAbandoned
                    userFriendlyMessage = "Previous call doesn't exist in Android SDK"
                }
                mApiManager.updateCall(
                        call.id,
                        CallUpdateRequest(
                                CallStatus.Failed,
                                reason,
                                userFriendlyMessage
                        ), TaskCallbackWrapper(
                        endCallsWaitCallback.taskCallback()
                ))
            }
        } else {
            // Any status other than 200, including other 2xx codes, counts as failure.
            mCallback.onTaskFailure()
        }
    }
}
