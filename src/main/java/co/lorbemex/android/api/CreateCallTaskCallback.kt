package co.lorbemex.android.api

import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.request.CallCreateRequest
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.data.model.Call
import java.io.IOException

/**
 * Creates the call again once the calls in progress are cancelled. The second attempt reports
 * straight to [callback], so a call that is still in progress is not cancelled twice.
 */
internal class CreateCallTaskCallback(
    private val apiManager: ApiManager,
    private val request: CallCreateRequest,
    private val callback: ApiCallback<Call>
) : TaskCallback<Array<Call>> {

    private fun buildRequest(): HttpRequest =
        HttpRequest.Builder(apiManager.domain, ApiManager.APIs.CALLS, HttpMethod.Post)
            .setJsonBody(apiManager.serializer.serialize(request))
            .build()

    override fun onTaskSuccess(result: Array<Call>) {
        apiManager.runner.enqueue(buildRequest(), Call::class.java, callback)
    }

    override fun onTaskFailure() {
        callback.onFailure(buildRequest(), IOException("Failed to cancel the calls in progress"))
    }
}
