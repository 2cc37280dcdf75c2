/*
 * Text view that paints its text into an offscreen bitmap whose canvas ignores float clip
 * rectangles, then copies that bitmap onto the real canvas, so glyph parts outside the view's
 * bounds are not cut off. onSizeChanged creates the bitmap for each new non-zero size. Until one
 * exists, or if creating it fails, onDraw draws the normal way.
 */
package co.lorbemex.android.ui.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

internal class TextViewWithoutClipping constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private class NonClippableCanvas(val bitmap: Bitmap) : Canvas(bitmap) {
        // Ignore any clips so that the glyphs drawn outside of the bounds won't be clipped
        override fun clipRect(left: Float, top: Float, right: Float, bottom: Float): Boolean {
            // Reports a non-empty clip without narrowing it. Only this four-float overload is
            // overridden.
            return true
        }
    }

    private var rttCanvas: NonClippableCanvas? = null

    override fun onDraw(canvas: Canvas) {
        val textCanvas = rttCanvas
        if (textCanvas == null) {
            super.onDraw(canvas)
            return
        }
        // The bitmap is reused across frames, so it is cleared first, or earlier text would stay
        // visible underneath.
        textCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        super.onDraw(textCanvas)
        canvas.drawBitmap(textCanvas.bitmap, 0f, 0f, null)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if ((w != oldw || h != oldh) && w > 0 && h > 0) {
            // The previous bitmap is released before a new one is made for the new size.
            rttCanvas?.bitmap?.recycle()
            try {
                val temp: Bitmap? = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                temp?.let {
                    rttCanvas = NonClippableCanvas(it)
                }
            } catch (ex: Throwable) {
                rttCanvas?.bitmap?.recycle()
                // After a failed allocation, the field is nulled so onDraw draws directly instead
                // of using a recycled bitmap.
                rttCanvas = null
            }
        }
        super.onSizeChanged(w, h, oldw, oldh)
    }
}
