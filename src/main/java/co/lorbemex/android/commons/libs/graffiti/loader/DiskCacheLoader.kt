package co.lorbemex.android.commons.libs.graffiti.loader

import android.content.Context

import co.lorbemex.android.commons.libs.graffiti.GraffitiUtil

import java.io.File

/**
 * Loads an image that BitmapDiskCache stored earlier for the same source and key.
 */
internal class DiskCacheLoader(
    private val context: Context?,
    private val source: String?,
    private val cacheKey: String?
) : ImageLoader {
    override fun load(): File? {
        val source = source ?: return null
        val file = GraffitiUtil.resolveFile(
            context?.cacheDir, cacheKey, GraffitiUtil.getCompressFormat(source)
        )
        return file.takeIf { it.isFile }
    }
}
