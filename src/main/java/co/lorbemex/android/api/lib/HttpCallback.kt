package co.lorbemex.android.api.lib

import java.io.IOException

/**
 * Result of one HttpProcessor run, called on the network thread.
 */
internal interface HttpCallback {
    fun onFailure(request: HttpRequest, e: IOException)

    fun onResponse(request: HttpRequest, response: HttpResponse)
}
