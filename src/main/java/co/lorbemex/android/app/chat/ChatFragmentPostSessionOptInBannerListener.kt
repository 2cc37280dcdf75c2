/*
 * Once layout has measured the footer, slides it up from its own height to its resting place over
 * 300 ms. It removes itself first so this runs only once.
 */
package co.lorbemex.android.app.chat

import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

internal class ChatFragmentPostSessionOptInBannerListener(
    private val fragment: ChatFragment
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        fragment.footerLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        val height = fragment.footerLayout?.height?.toFloat() ?: 0f
        val animate: Animation = TranslateAnimation(0f, 0f, height, 0f)
        animate.duration = 300
        fragment.footerLayout?.startAnimation(animate)
    }
}
