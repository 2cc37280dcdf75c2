package co.lorbemex.android.commons.libs.graffiti.loader

import java.io.File

/**
 * Loads an image from a file path.
 */
internal class FileLoader(private val path: String) : ImageLoader {
    override fun load(): File? {
        return File(path).takeIf { it.isFile }
    }
}
