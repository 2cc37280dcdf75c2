package co.lorbemex.android.commons.libs.graffiti.loader

import android.content.Context

import java.io.File
import java.io.InputStream

/**
 * Copies an image stream into a file under the cache directory, named by the cache key.
 */
internal abstract class StreamLoader(
    private val context: Context?,
    private val cacheKey: String
) : ImageLoader {

    protected fun save(input: InputStream): File? {
        val cacheDir = context?.cacheDir ?: return null
        val directory = File(cacheDir, DIRECTORY).apply { mkdirs() }
        val file = File(directory, cacheKey)
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
        return file.takeIf { it.length() > 0 }
    }

    companion object {
        private const val DIRECTORY = "graffiti"
    }
}
