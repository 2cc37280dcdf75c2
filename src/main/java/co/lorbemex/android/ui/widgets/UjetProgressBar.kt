/*
 * A loading spinner: an ImageView that shows an ArcDrawable and spins the whole view with an
 * ObjectAnimator on View.ROTATION. The animation runs only while the view is attached and shown.
 * Attaching and visibility changes both call updateAnimation, and detaching cancels it. The arc is
 * tinted through the image color filter, which reaches the drawable's paint.
 */
package co.lorbemex.android.ui.widgets

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView

/**
 * An indeterminate spinner: a rotating arc. Its color is set through the image color filter.
 */
class UjetProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * One turn per second at constant speed, repeated until cancelled. It drives the view's
     * rotation property, so any other rotation set on the view is overwritten.
     */
    private val rotation = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f).apply {
        duration = ROTATION_DURATION_MS
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
    }

    init {
        // The 3 dp stroke is converted to pixels once, for example 6 px at density 2.
        setImageDrawable(ArcDrawable(resources.displayMetrics.density * STROKE_WIDTH_DP))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        rotation.cancel()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateAnimation()
    }

    /**
     * isShown also requires every ancestor to be visible. The isStarted check keeps repeated
     * visibility events from restarting the spin at 0 degrees.
     */
    private fun updateAnimation() {
        if (isAttachedToWindow && isShown) {
            if (!rotation.isStarted) rotation.start()
        } else {
            rotation.cancel()
        }
    }

    private class ArcDrawable(strokeWidth: Float) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            this.strokeWidth = strokeWidth
        }
        private val oval = RectF()

        override fun draw(canvas: Canvas) {
            // Insetting by half the stroke keeps the whole stroke inside the bounds. For example,
            // a 6 px stroke in 100 px bounds gives an oval from 3 to 97.
            val inset = paint.strokeWidth / 2
            oval.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset)
            // A 270 degree open arc starting at the 3 o'clock angle leaves a 90 degree gap, which
            // makes the rotation visible.
            canvas.drawArc(oval, 0f, SWEEP_ANGLE, false, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    private companion object {
        const val ROTATION_DURATION_MS = 1000L
        const val STROKE_WIDTH_DP = 3f
        const val SWEEP_ANGLE = 270f
    }
}
