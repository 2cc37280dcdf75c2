/*
 * Turns one server request into the transport's pair of success and failure callbacks. fetch
 * builds the request from the stored call id and hands it to the API manager's runner with
 * CallAccessToken as the body type. It then maps the two task outcomes onto onSuccess and
 * onFailure. Each fetch stands alone, and the class keeps no state besides its constructor
 * arguments.
 */
package co.lorbemex.android.service.call

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.TaskCallbackWrapper
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.modulemanager.common.call.CallAccessTokenFetcher

/**
 * Fetches the VoIP access token of one call, GET calls/{callId}/access_token, for the call
 * transport. A response without a token counts as a failure.
 */
internal class CallAccessTokenFetcherImpl(
    private val apiManager: ApiManager,
    private val callId: Int
) : CallAccessTokenFetcher {

    override fun fetch(taskId: String, onSuccess: (String) -> Unit, onFailure: () -> Unit) {
        // The {callId} placeholder is filled from the constructor's call id, so 42 gives
        // calls/42/access_token.
        val httpRequest = HttpRequest.Builder(apiManager.domain, CALL_ACCESS_TOKEN, HttpMethod.Get)
            .addPathParam("callId", callId)
            .build()
        apiManager.runner.enqueue(
            httpRequest,
            CallAccessToken::class.java,
            TaskCallbackWrapper(object : TaskCallback<CallAccessToken> {
                override fun onTaskSuccess(result: CallAccessToken) {
                    val token = result.token
                    // Both a null and an empty token go to onFailure, so onSuccess only ever
                    // receives a non-empty string.
                    if (token.isNullOrEmpty()) onFailure() else onSuccess(token)
                }

                override fun onTaskFailure() {
                    // A failed request ends the same way as a missing token, so the caller cannot
                    // tell the two apart.
                    onFailure()
                }
            })
        )
    }

    /**
     * Body of the access token response.
     */
    class CallAccessToken {
        @SerializedName("token")
        var token: String? = null
    }

    companion object {
        private const val CALL_ACCESS_TOKEN = "calls/{callId}/access_token"
    }
}
