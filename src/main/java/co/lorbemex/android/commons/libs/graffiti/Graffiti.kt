/*
 * Builds an image load request through a fluent chain and hands it to a worker queue.
 * Graffiti.with gives a real instance, or a no-op one for a null context. Each chain setter
 * changes this instance and returns it, and into or get ends the chain by calling enqueue. enqueue
 * derives a cache key from the source and resize size and answers straight from the memory cache
 * when it can. Otherwise it packs the loaders, decoder, caches, radius and a fan-out callback into
 * a Job for Worker.
 */
package co.lorbemex.android.commons.libs.graffiti

import androidx.core.content.res.ResourcesCompat

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView

import co.lorbemex.android.commons.libs.graffiti.cache.BitmapCache
import co.lorbemex.android.commons.libs.graffiti.cache.BitmapDiskCache
import co.lorbemex.android.commons.libs.graffiti.cache.BitmapDiskCacheRemover
import co.lorbemex.android.commons.libs.graffiti.cache.BitmapMemCache
import co.lorbemex.android.commons.libs.graffiti.cache.BitmapMemCacheRemover
import co.lorbemex.android.commons.libs.graffiti.decoder.BitmapDecoder
import co.lorbemex.android.commons.libs.graffiti.decoder.DecodeOptions
import co.lorbemex.android.commons.libs.graffiti.loader.DiskCacheLoader
import co.lorbemex.android.commons.libs.graffiti.loader.FileLoader
import co.lorbemex.android.commons.libs.graffiti.loader.ImageLoader
import co.lorbemex.android.commons.libs.graffiti.loader.UriLoader
import co.lorbemex.android.commons.libs.graffiti.loader.UrlLoader
import co.lorbemex.android.commons.libs.graffiti.misc.GraffitiChaining
import co.lorbemex.android.commons.libs.graffiti.misc.GraffitiSource

open class Graffiti : GraffitiSource, GraffitiChaining {

    companion object {
        /**
         * A null context yields BrokenGraffiti, so the chain still compiles and runs but loads
         * nothing and never calls back.
         */
        @JvmStatic
        fun with(context: Context?): GraffitiSource {
            return if (context != null) {
                Graffiti(context)
            } else {
                BrokenGraffiti()
            }
        }
    }

    /**
     * Null only when built through the public no-arg constructor, which is what BrokenGraffiti
     * uses; onFailed then skips the fallback.
     */
    private val context: Context?
    private val resources: Resources?
    private val decodeOptions = DecodeOptions()

    /**
     * Request state lives on the instance, so settings from one chain stay set for any later into
     * or get on the same object.
     */
    private var source: String? = null
    private var sourceUri: Uri? = null
    private var fallbackResId: Int = 0
    private var radius = 0
    private var useMemCache = true
    private var useDiskCache = true
    private var listener: BitmapListener? = null

    constructor() {
        this.context = null
        this.resources = null
    }

    private constructor(context: Context) {
        this.context = context
        this.resources = context.resources
    }

    override fun from(source: String?): GraffitiChaining {
        this.source = source
        return this
    }

    override fun from(uri: Uri?): GraffitiChaining {
        this.sourceUri = uri
        return this
    }

    override fun into(imageView: ImageView) {
        enqueue(ImageViewBitmapSetter(imageView))
    }

    override fun get(listener: BitmapListener) {
        enqueue(listener)
    }

    override fun listener(listener: BitmapListener?): GraffitiChaining {
        this.listener = listener
        return this
    }

    override fun radius(radius: Int): GraffitiChaining {
        this.radius = radius
        return this
    }

    override fun memCache(useMemCache: Boolean): GraffitiChaining {
        this.useMemCache = useMemCache
        return this
    }

    override fun diskCache(useDiskCache: Boolean): GraffitiChaining {
        this.useDiskCache = useDiskCache
        return this
    }

    override fun resize(width: Int, height: Int): GraffitiChaining {
        this.decodeOptions.setResize(width, height)
        return this
    }

    override fun fallback(fallbackResId: Int): GraffitiChaining {
        this.fallbackResId = fallbackResId
        return this
    }

    /**
     * A resize counts only when both sides are positive: source "a.png" resized to 100x50 hashes
     * "a.png_100x50", while 0x50 hashes just "a.png".
     */
    private fun getCacheKey(): String {
        val width = decodeOptions.getResizeWidth()
        val height = decodeOptions.getResizeHeight()
        // The key text prefers source over sourceUri, whereas getImageLoader checks sourceUri
        // first.
        val cacheKey = source ?: sourceUri.toString()
        val key = if (height > 0 && width > 0) {
            GraffitiUtil.getCacheKey(cacheKey, width, height)
        } else {
            GraffitiUtil.getCacheKey(cacheKey)
        }
        return key
    }

    /**
     * Disabling a cache swaps in the remover variant rather than leaving that cache out of the
     * Job.
     */
    private fun getMemCache(cacheKey: String): BitmapCache {
        return if (useMemCache) BitmapMemCache(cacheKey) else BitmapMemCacheRemover(cacheKey)
    }

    private fun getDiskCache(cacheKey: String): BitmapCache {
        return if (useDiskCache) BitmapDiskCache(context, source, cacheKey) else BitmapDiskCacheRemover(
            context,
            source,
            cacheKey
        )
    }

    private fun getImageLoader(cacheKey: String): ImageLoader? {
        // A Uri takes precedence; a string starting with "http" (which also covers "https") goes
        // to UrlLoader, and any other string goes to FileLoader.
        return if (sourceUri != null) {
            UriLoader(context, sourceUri!!, cacheKey)
        } else if (source != null) {
            if (source!!.startsWith("http")) {
                UrlLoader(context, source!!, cacheKey)
            } else {
                FileLoader(source!!)
            }
        } else {
            null
        }
    }

    private fun enqueue(listener: BitmapListener) {
        val cacheKey = getCacheKey()
        // A memory hit calls the listeners at once on the calling thread and builds no Job.
        val cachedBitmap = BitmapMemCache.getCache(cacheKey)
        if (cachedBitmap != null) {
            // The chain's listener runs before the one passed to into or get.
            val listeners = listOfNotNull(this.listener, listener)
            BitmapListenerCaller(listeners).onReady(cachedBitmap)
            return
        }

        // With no source and no Uri the request ends here and no listener is called.
        val imageLoader = getImageLoader(cacheKey) ?: return

        val memCache = getMemCache(cacheKey)
        val diskCache = getDiskCache(cacheKey)

        val diskCacheLoader = DiskCacheLoader(context, source, cacheKey)
        val decoder = BitmapDecoder(decodeOptions)

        val listeners = listOfNotNull(this.listener, listener)
        val callback = BitmapListenerCaller(listeners)

        // The Job keeps insertion order, so the disk cache loader comes before the source loader
        // and the memory cache before the disk cache.
        val job = Job().cacheKey(cacheKey)
            .loader(diskCacheLoader) // loads from disk cache
            .loader(imageLoader) // loads from the original source
            .decoder(decoder)
            .cache(memCache)
            .cache(diskCache)
            .radius(radius)
            .done(callback)
        Worker.enqueue(job)
    }

    private inner class ImageViewBitmapSetter(private val imageView: ImageView) : BitmapListener {
        override fun onReady(bitmap: Bitmap) {
            imageView.setImageBitmap(bitmap)
        }

        override fun onFailed() {
            // A fallback id of 0 means none was set, so a failed load leaves the view's current
            // image in place.
            if (fallbackResId == 0 || resources == null || context == null) {
                return
            }
            val fallbackDrawable =
                ResourcesCompat.getDrawable(resources, fallbackResId, context.theme)
            imageView.setImageDrawable(fallbackDrawable)
        }
    }

    /**
     * Fans one result out to every listener in list order, so into plus a chained listener both
     * receive it.
     */
    private class BitmapListenerCaller(
        private val listeners: List<BitmapListener>
    ) : BitmapListener {

        override fun onReady(bitmap: Bitmap) {
            for (listener in listeners) {
                listener.onReady(bitmap)
            }
        }

        override fun onFailed() {
            for (listener in listeners) {
                listener.onFailed()
            }
        }
    }
}
