/*
 * Carries one load request from Graffiti.enqueue to Worker as a fluent builder: each setter stores
 * its value and returns the same Job.
 */
package co.lorbemex.android.commons.libs.graffiti

import co.lorbemex.android.commons.libs.graffiti.cache.BitmapCache
import co.lorbemex.android.commons.libs.graffiti.decoder.BitmapDecoder
import co.lorbemex.android.commons.libs.graffiti.loader.ImageLoader

class Job {

    var cacheKey: String? = null
        private set
    /**
     * Loaders and caches are appended in call order, while the single-valued setters overwrite;
     * unset fields stay null or 0.
     */
    val imageLoaders = arrayListOf<ImageLoader>()
    var decoder: BitmapDecoder? = null
        private set
    val bitmapCaches = arrayListOf<BitmapCache>()
    var callback: BitmapListener? = null
        private set
    var radius: Int = 0
        private set

    fun cacheKey(cacheKey: String): Job {
        this.cacheKey = cacheKey
        return this
    }

    fun loader(imageLoader: ImageLoader): Job {
        this.imageLoaders.add(imageLoader)
        return this
    }

    fun decoder(decoder: BitmapDecoder): Job {
        this.decoder = decoder
        return this
    }

    fun cache(bitmapCache: BitmapCache): Job {
        this.bitmapCaches.add(bitmapCache)
        return this
    }

    fun done(listener: BitmapListener): Job {
        this.callback = listener
        return this
    }

    fun radius(radius: Int): Job {
        this.radius = radius
        return this
    }
}
