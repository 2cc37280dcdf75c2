package co.lorbemex.android.commons.libs.graffiti

import android.graphics.Bitmap

/**
 * Result of a Graffiti request, called on the main thread.
 */
interface BitmapListener {
    fun onReady(bitmap: Bitmap)

    fun onFailed()
}
