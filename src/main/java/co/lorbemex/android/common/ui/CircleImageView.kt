/*
 * Draws its image inside a circle: onDraw fills the circle with the fill paint, clips the canvas
 * to it while the image view draws its drawable, and then strokes the ring. The circle fits the
 * smaller side of the padded content area and is centred in it. The attributes are read once, in
 * init.
 */
package co.lorbemex.android.common.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import co.lorbemex.android.R

/**
 * An image view that shows its image cropped to a circle, filled with `ujet_civ_fill_color`
 * behind the image and outlined by a `ujet_civ_border_width` wide `ujet_civ_border_color` ring
 * (drawn over the image when `ujet_civ_border_overlay` is set, outside it otherwise).
 */
open class CircleImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val clipPath = Path()
    private var borderWidth = 0
    private var borderOverlay = false

    init {
        // All four attributes have defaults: no border, black ring, ring outside the image and a
        // transparent fill.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.UjetCircleImageView, defStyleAttr, 0)
        borderWidth = attributes.getDimensionPixelSize(R.styleable.UjetCircleImageView_ujet_civ_border_width, 0)
        borderPaint.color = attributes.getColor(R.styleable.UjetCircleImageView_ujet_civ_border_color, Color.BLACK)
        borderOverlay = attributes.getBoolean(R.styleable.UjetCircleImageView_ujet_civ_border_overlay, false)
        fillPaint.color = attributes.getColor(R.styleable.UjetCircleImageView_ujet_civ_fill_color, Color.TRANSPARENT)
        attributes.recycle()
        // A stroke is centred on its path, so onDraw draws the ring at half its width inside the
        // outer radius.
        borderPaint.strokeWidth = borderWidth.toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        val width = width - paddingLeft - paddingRight
        val height = height - paddingTop - paddingBottom
        val centerX = paddingLeft + width / 2f
        val centerY = paddingTop + height / 2f
        // Example with 100 by 80 content and a 4 px border: the outer radius is 40 and the image
        // radius 36, and the ring is stroked at 38, so it covers 36 to 40. With overlay, the image
        // radius stays 40 and the ring covers the image's edge.
        val outerRadius = minOf(width, height) / 2f
        val imageRadius = if (borderOverlay) outerRadius else outerRadius - borderWidth

        // The fill is drawn first, so transparent parts of the image show it.
        canvas.drawCircle(centerX, centerY, imageRadius, fillPaint)
        clipPath.reset()
        clipPath.addCircle(centerX, centerY, imageRadius, Path.Direction.CW)
        // Save and restore limit the clip to the image, so the ring drawn after it is not clipped.
        canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restore()
        if (borderWidth > 0) {
            canvas.drawCircle(centerX, centerY, outerRadius - borderWidth / 2f, borderPaint)
        }
    }
}
