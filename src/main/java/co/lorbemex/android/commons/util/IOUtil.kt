package co.lorbemex.android.commons.util

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

object IOUtil {
    /**
     * Reads the whole stream as UTF-8 text and closes it. Null for a null stream or a read error.
     */
    @JvmStatic
    fun readString(inputStream: InputStream?): String? {
        if (inputStream == null) {
            return null
        }
        return try {
            inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Closes without throwing; a null is ignored.
     */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
        }
    }
}
