/*
 * Each option method returns a GraffitiChaining, so calls can be chained; into and get return
 * nothing, so one of them closes the chain and hands the result to an ImageView or a
 * BitmapListener.
 */
package co.lorbemex.android.commons.libs.graffiti.misc

import android.widget.ImageView
import androidx.annotation.DrawableRes

import co.lorbemex.android.commons.libs.graffiti.BitmapListener

/**
 * Options of a Graffiti request, ended by [into] or [get].
 */
interface GraffitiChaining {
    fun into(imageView: ImageView)

    fun get(listener: BitmapListener)

    fun listener(listener: BitmapListener?): GraffitiChaining

    fun radius(radius: Int): GraffitiChaining

    fun memCache(useMemCache: Boolean): GraffitiChaining

    fun diskCache(useDiskCache: Boolean): GraffitiChaining

    fun resize(width: Int, height: Int): GraffitiChaining

    fun fallback(@DrawableRes fallbackResId: Int): GraffitiChaining
}
