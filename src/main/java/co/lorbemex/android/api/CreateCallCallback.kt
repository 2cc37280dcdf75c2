/*
 * Wraps a call-creation callback. When the server's message says the end user already has a call
 * in progress, it lists the in-progress calls and cancels them through
 * CancelCallsInProgressCallback. The original request and callback are passed on to
 * CreateCallTaskCallback. Every other response goes straight to the original callback.
 */
package co.lorbemex.android.api

import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.request.CallCreateRequest
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.libs.logger.Logger

internal class CreateCallCallback(private val mApiManager: ApiManager,
                         private val mCallback: ApiCallback<Call>,
                         private val mRequest: CallCreateRequest,
                         private val mFallbackCallback: ApiCallback<Call>) : ApiCallback<Call> {
    /**
     * Transport errors go to the fallback callback, never to mCallback.
     */
    override fun onFailure(request: HttpRequest, throwable: Throwable) {
        mFallbackCallback.onFailure(request, throwable)
    }

    override fun onResponse(request: HttpRequest, response: ApiResponse<Call>) {
        // The match is exact and case-sensitive on the response message and does not depend on the
        // status code.
        if ("End user has a call in progress" == response.message) {
            Logger.debug("End user has a call in progress")

            // Cancel in-progress calls then, create a new calls.
            val createCallTaskCallback = CreateCallTaskCallback(mApiManager, mRequest, mCallback)
            val cancelInProgressCallback =
                    CancelCallsInProgressCallback(mApiManager, createCallTaskCallback)
            // GET calls with in_progress=true and a device_id, built from the manager's domain and
            // enqueued on its runner.
            val httpRequest = HttpRequest.Builder(mApiManager.domain,
                    ApiManager.APIs.CALLS, HttpMethod.Get)
                    .addQueryParam("in_progress", true)
                    .addQueryParam("device_id", "<device_id>")
                    .build()
            mApiManager.runner.enqueue(httpRequest, Array<Call>::class.java, cancelInProgressCallback)
        } else {
            // Delegate the callbacks
            mCallback.onResponse(request, response)
        }
    }

}
