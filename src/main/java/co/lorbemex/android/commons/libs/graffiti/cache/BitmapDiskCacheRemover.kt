/*
 * Deletes the cache-directory file that BitmapDiskCache would write for the same source and
 * cacheKey, and ignores the bitmap passed in.
 */
package co.lorbemex.android.commons.libs.graffiti.cache

import android.content.Context
import android.graphics.Bitmap

import co.lorbemex.android.commons.libs.graffiti.GraffitiUtil

/**
 * Removes cached bitmap from the app's cache directory
 */
internal class BitmapDiskCacheRemover(private val context: Context?,
                                      private val source: String?,
                                      private val cacheKey: String?) : BitmapCache {

    /**
     * The path is built the same way as in BitmapDiskCache. Returns true only if the file existed
     * and delete succeeded; returns false for a null source or a missing file.
     */
    override fun cache(bitmap: Bitmap): Boolean {
        var result = false

        GraffitiUtil.also {
            source?.also { source ->
                val ext = it.getCompressFormat(source)
                val file = it.resolveFile(context?.cacheDir, cacheKey, ext)
                if (file.exists()) {
                    result = file.delete()
                }
            }
        }

        return result
    }
}
