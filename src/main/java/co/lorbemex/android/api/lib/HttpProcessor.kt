package co.lorbemex.android.api.lib

import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.helper.MultipartWriter
import co.lorbemex.android.libs.logger.Logger
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL

/**
 * Sends one request with HttpURLConnection on the thread that runs it and reports the response
 * (any status) or the IO failure to [callback]. The response body can be read only inside
 * [HttpCallback.onResponse]; the connection is closed after it returns. Retries and 401 handling
 * are left to the caller ([tryRefreshAuth] tells whether the caller re-authenticates on 401).
 */
internal class HttpProcessor(
    private val request: HttpRequest,
    val tryRefreshAuth: Boolean,
    private val callback: HttpCallback
) : Runnable {

    override fun run() {
        val connection: HttpURLConnection
        try {
            connection = URL(request.url).openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            setMethod(connection, request.method)
            request.headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        } catch (e: IOException) {
            callback.onFailure(request, e)
            return
        }

        try {
            val contents = request.multipartContents
            val body = request.body
            if (!contents.isNullOrEmpty()) {
                val writer = MultipartWriter(connection, "UTF-8")
                contents.forEach { writer.write(it) }
                writer.writeClosingBoundary()
            } else if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            val statusCode = connection.responseCode
            // A response without a body (e.g. an error without one) reads as empty.
            val inputStream = (if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                connection.errorStream
            } else {
                connection.inputStream
            }) ?: ByteArrayInputStream(ByteArray(0))
            val response = HttpResponse(statusCode, inputStream, HttpHeaders(connection.headerFields))
            try {
                callback.onResponse(request, response)
            } finally {
                try {
                    inputStream.close()
                } catch (ignored: IOException) {
                }
            }
        } catch (e: IOException) {
            Logger.v("%s %s failed: %s", request.method, request.url, e.toString())
            callback.onFailure(request, e)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Some HttpURLConnection implementations refuse PATCH; the request is then sent as a POST that
     * names PATCH in the X-HTTP-Method-Override header.
     */
    private fun setMethod(connection: HttpURLConnection, method: HttpMethod) {
        try {
            connection.requestMethod = method.value
        } catch (e: ProtocolException) {
            connection.requestMethod = HttpMethod.Post.value
            connection.setRequestProperty("X-HTTP-Method-Override", method.value)
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000
    }
}
