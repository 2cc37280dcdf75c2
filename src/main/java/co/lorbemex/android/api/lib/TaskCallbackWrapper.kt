package co.lorbemex.android.api.lib

import co.lorbemex.android.common.TaskCallback
import java.net.HttpURLConnection

/**
 * Hands a 200 response with a body to [TaskCallback.onTaskSuccess]; any other response or a
 * failure goes to [TaskCallback.onTaskFailure].
 */
class TaskCallbackWrapper<T>(private val callback: TaskCallback<T>) : ApiCallback<T> {

    override fun onResponse(request: HttpRequest, response: ApiResponse<T>) {
        val body = response.body
        if (response.statusCode == HttpURLConnection.HTTP_OK && body != null) {
            callback.onTaskSuccess(body)
        } else {
            callback.onTaskFailure()
        }
    }

    override fun onFailure(request: HttpRequest, throwable: Throwable) {
        callback.onTaskFailure()
    }
}
