package co.lorbemex.android.api.lib

import java.net.HttpURLConnection

/**
 * Result of a queued API call, delivered on the main thread. Implement [onResponse]/[onFailure]
 * for the whole response, or [onSuccess]/[onError] for the parsed body of a 200 response and
 * everything else.
 */
interface ApiCallback<T> {

    fun onResponse(request: HttpRequest, response: ApiResponse<T>) {
        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            onSuccess(response.body)
        } else {
            onError(UjetError(response.statusCode, response.message))
        }
    }

    fun onFailure(request: HttpRequest, throwable: Throwable) {
        onError(UjetError(0, throwable.message, throwable))
    }

    fun onSuccess(result: T?) {}

    fun onError(error: UjetError?) {}
}
