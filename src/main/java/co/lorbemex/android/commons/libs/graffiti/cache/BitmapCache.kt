package co.lorbemex.android.commons.libs.graffiti.cache

import android.graphics.Bitmap

/**
 * A place a loaded bitmap is handed to after decoding (a cache, or a remover of a cached entry).
 * Returns whether it changed anything.
 */
interface BitmapCache {
    fun cache(bitmap: Bitmap): Boolean
}
