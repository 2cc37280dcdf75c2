package co.lorbemex.android.ui.util.viewpager

import android.view.View
import androidx.viewpager2.widget.ViewPager2

/**
 * Gives the pager the height of the page in view, so pages of different heights are shown
 * without empty space.
 */
class DynamicHeightPageTransformer(private val viewPager: ViewPager2) : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        if (position != 0f) {
            return
        }
        page.post {
            val widthSpec = View.MeasureSpec.makeMeasureSpec(page.width, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            page.measure(widthSpec, heightSpec)
            val height = page.measuredHeight + viewPager.paddingTop + viewPager.paddingBottom
            if (height > 0 && viewPager.layoutParams.height != height) {
                viewPager.layoutParams = viewPager.layoutParams.also { it.height = height }
            }
        }
    }
}
