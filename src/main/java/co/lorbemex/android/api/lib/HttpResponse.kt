package co.lorbemex.android.api.lib

import java.io.InputStream

/**
 * A raw HTTP response. [inputStream] is the body (the error body from 400 up) and is only readable
 * inside [HttpCallback.onResponse].
 */
internal class HttpResponse(val statusCode: Int, val inputStream: InputStream, val headers: HttpHeaders)
