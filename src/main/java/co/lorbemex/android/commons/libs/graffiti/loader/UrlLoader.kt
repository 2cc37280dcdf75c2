/*
 * Downloads the URL with HttpURLConnection and passes a 2xx response body to StreamLoader.save,
 * which writes it to a cache-directory file named by the cache key. Any other status, or an
 * IOException while connecting, reading or saving, gives null.
 */
package co.lorbemex.android.commons.libs.graffiti.loader

import android.content.Context

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads an image into the cache directory.
 */
internal class UrlLoader(
    context: Context?,
    private val url: String,
    cacheKey: String
) : StreamLoader(context, cacheKey) {

    override fun load(): File? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                instanceFollowRedirects = true
            }
            if (connection.responseCode !in 200..299) {
                null
            } else {
                save(connection.inputStream)
            }
        } catch (e: IOException) {
            null
        } finally {
            // Runs on every path, including errors, so the connection is released before load
            // returns.
            connection?.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15_000
    }
}
