/*
 * Writes a bitmap once into the context's cache directory. The path comes from GraffitiUtil, using
 * cacheKey and an extension chosen from source.
 */
package co.lorbemex.android.commons.libs.graffiti.cache

import android.content.Context
import android.graphics.Bitmap

import co.lorbemex.android.commons.libs.graffiti.GraffitiUtil

/**
 * Caches bitmap into the app's cache directory
 */
internal class BitmapDiskCache(private val context: Context?,
                               private val source: String?,
                               private val cacheKey: String?) : BitmapCache {

    /**
     * Returns false when source is null or the file already exists, so an existing file is never
     * overwritten; otherwise it returns writeFile's result at quality 100.
     */
    override fun cache(bitmap: Bitmap): Boolean {
        var result = false

        GraffitiUtil.also {
            source?.also { source ->
                val ext = it.getCompressFormat(source)
                val file = it.resolveFile(context?.cacheDir, cacheKey, ext)
                if (!file.exists()) {
                    result = it.writeFile(bitmap, file, ext, 100)
                }
            }

        }

        return result
    }
}
