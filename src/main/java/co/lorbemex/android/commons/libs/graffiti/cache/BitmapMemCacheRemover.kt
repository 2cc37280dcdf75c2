/*
 * Drops its bound key's entry from the shared memory cache, ignores the bitmap given, and returns
 * true whether or not an entry existed.
 */
package co.lorbemex.android.commons.libs.graffiti.cache

import android.graphics.Bitmap

/**
 * Removes cached bitmap from memory
 */
internal class BitmapMemCacheRemover internal constructor(private val cacheKey: String) : BitmapCache {

    override fun cache(bitmap: Bitmap): Boolean {
        BitmapMemCache.remove(cacheKey)
        return true
    }
}
