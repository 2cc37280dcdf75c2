package co.lorbemex.android.commons.libs.graffiti.loader

import java.io.File

/**
 * Gives the file an image can be decoded from, or null when this loader cannot find it.
 */
interface ImageLoader {
    fun load(): File?
}
