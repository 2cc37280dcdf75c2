/*
 * Draws a list label in the leading margin of the first line of its span and reserves room for it.
 * drawLeadingMargin computes margin and getLeadingMargin only returns it, so the reserved width is
 * whatever the last drawn start line set, and zero before that. Centered spans share
 * MarkdownRenderer.measuredLineWidth: the first one sets it, and every non-centered span clears
 * it.
 */
package bullets

import markdown.MarkdownRenderer
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan

class BulletLeadingMarginSpan(private val level: Int, private val label: String, private val centered: Boolean) : LeadingMarginSpan {
    private var margin: Float = 0f

    override fun drawLeadingMargin(canvas: Canvas, paint: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout) {
        val appliedStart = (text as? Spanned)?.getSpanStart(this)
        // Only the line where this span begins gets the label; wrapped lines keep the stored
        // margin.
        val isSpanStart = appliedStart == start

        val bulletWidth = paint.measureText("•")
        val digitCount = label.filter { it.isDigit() }.length
        val indent = (bulletWidth * 4).toInt()

        if (isSpanStart) {
            val bulletY = baseline.toFloat()

            val indentPx = indent * level.toFloat()
            val bulletOffset = if (level > 0) indentPx + bulletWidth else indentPx
            // Example: bulletWidth 10, level 1, label "12.": indentPx is 40, two digits give 40 +
            // 10×5 = 90, and the label is drawn at x 50.
            margin = indentPx + if (digitCount > 0) (bulletWidth * (digitCount * 2 + 1)) else (bulletWidth * 2)

            val drawX = if (centered) {
                val visibleLength = (text as? Spanned)?.subSequence(start, end)?.length ?: 0
                val lineWidth = bulletWidth * (label.length + visibleLength)
                // the first measured line fixes the centering width for the following ones
                if (MarkdownRenderer.measuredLineWidth == 0f) MarkdownRenderer.measuredLineWidth = lineWidth
                val offset = (canvas.width - MarkdownRenderer.measuredLineWidth) / 2
                margin += offset
                bulletOffset + offset
            } else {
                MarkdownRenderer.measuredLineWidth = 0f
                bulletOffset
            }


            canvas.drawText(label, drawX, bulletY, paint)
        }
    }

    override fun getLeadingMargin(first: Boolean): Int = margin.toInt()
}
