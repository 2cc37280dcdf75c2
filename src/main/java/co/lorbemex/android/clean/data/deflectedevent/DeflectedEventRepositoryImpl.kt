/*
 * Wraps ApiClient.sendDeflectedEvent and turns the HTTP outcome into a LoadDataCallback result. A
 * 2xx response delivers its body, and other statuses and transport failures are logged and
 * reported as not available. One instance is shared through a weakly held reference.
 */
package co.lorbemex.android.clean.data.deflectedevent

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.clean.data.ApiClient
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventRequest
import co.lorbemex.android.libs.logger.Logger
import java.lang.ref.WeakReference

/**
 * Sends deflection events to the server.
 */
class DeflectedEventRepositoryImpl(apiManager: ApiManager) {

    /**
     * ApiManager is used through the ApiClient interface it implements; only sendDeflectedEvent is
     * called.
     */
    private val apiClient: ApiClient = apiManager

    fun sendDeflectedEvent(request: DeflectedEventRequest, callback: LoadDataCallback<String>) {
        apiClient.sendDeflectedEvent(request, object : ApiCallback<String> {
            override fun onResponse(request: HttpRequest, response: ApiResponse<String>) {
                // Only 200 to 299 count as success. A 204 with no body delivers "", while a 302 or
                // 400 reports the data not available.
                if (response.statusCode in 200..299) {
                    callback.onDataLoaded(response.body ?: "")
                } else {
                    Logger.logFormatted("Not expected response code: %d, message: %s", response.statusCode, response.message)
                    callback.onDataNotAvailable()
                }
            }

            override fun onFailure(request: HttpRequest, throwable: Throwable) {
                Logger.logThrowable(throwable, "Failed to send the deflected event")
                callback.onDataNotAvailable()
            }
        })
    }

    companion object {
        @JvmField
        var instanceRef: WeakReference<DeflectedEventRepositoryImpl>? = null

        @JvmStatic
        @Synchronized
        fun getInstance(apiManager: ApiManager): DeflectedEventRepositoryImpl {
            // An existing instance is returned and the apiManager passed in is ignored.
            instanceRef?.get()?.let { return it }
            // A new instance is recorded weakly, so it can be collected and rebuilt later.
            return DeflectedEventRepositoryImpl(apiManager).also { instanceRef = WeakReference(it) }
        }
    }
}
