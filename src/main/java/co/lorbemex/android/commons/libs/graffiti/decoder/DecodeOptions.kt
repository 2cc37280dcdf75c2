package co.lorbemex.android.commons.libs.graffiti.decoder

/**
 * Decoding options. A resize of 0 x 0 (the default) keeps the image's own size.
 */
class DecodeOptions {
    private var resizeWidth = 0
    private var resizeHeight = 0

    fun setResize(width: Int, height: Int) {
        resizeWidth = width
        resizeHeight = height
    }

    fun getResizeWidth(): Int = resizeWidth

    fun getResizeHeight(): Int = resizeHeight
}
