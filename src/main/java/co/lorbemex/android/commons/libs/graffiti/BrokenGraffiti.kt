/*
 * Supplies a Graffiti that Graffiti.with hands out when the context is null. Every chain method
 * ignores its argument and returns the same instance, and into and get do nothing, so a request
 * built on it never loads an image and never calls a listener.
 */
package co.lorbemex.android.commons.libs.graffiti

import android.net.Uri
import android.widget.ImageView

class BrokenGraffiti : Graffiti() {
    override fun from(source: String?): BrokenGraffiti {
        return this
    }

    override fun from(uri: Uri?): BrokenGraffiti {
        return this
    }

    override fun radius(radius: Int): BrokenGraffiti {
        return this
    }

    override fun memCache(useMemCache: Boolean): BrokenGraffiti {
        return this
    }

    override fun diskCache(useDiskCache: Boolean): BrokenGraffiti {
        return this
    }

    override fun resize(width: Int, height: Int): BrokenGraffiti {
        return this
    }

    override fun fallback(fallbackResId: Int): BrokenGraffiti {
        return this
    }

    override fun into(imageView: ImageView) {}

    override fun get(listener: BitmapListener) {}

    override fun listener(listener: BitmapListener?): BrokenGraffiti {
        return this
    }
}
