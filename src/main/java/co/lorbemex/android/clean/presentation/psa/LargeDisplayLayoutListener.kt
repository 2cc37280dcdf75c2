/*
 * Resizes the PSA main container once, after its first layout pass, so that a tall screen of
 * content is not clipped. It adds the heights of the fragment's title, description and next
 * button, the smart-actions container and four padding dimensions. If that total reaches the
 * screen height minus half the padding, the container becomes as tall as the content. Otherwise
 * its height is left as set in the layout.
 */
package co.lorbemex.android.clean.presentation.psa

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import co.lorbemex.android.R
import co.lorbemex.android.ui.UiResourceIds as UiR

internal class LargeDisplayLayoutListener constructor(
    private val layout: RelativeLayout,
    private val fragment: PsaFragment
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The listener removes itself first, so it runs once per registration; setting
        // layoutParams below causes another layout pass, which would otherwise call it again.
        layout.viewTreeObserver?.removeOnGlobalLayoutListener(this)

        val layoutParams = layout.layoutParams

        val smartActionsContainer =
            layout.findViewById(R.id.smart_actions_container) as LinearLayout
        val topPadding = fragment.resources.getDimensionPixelSize(UiR.dimen.ujet_psa_top_padding) +
                fragment.resources.getDimensionPixelSize(UiR.dimen.ujet_psa_toolbar_height) +
                fragment.resources.getDimensionPixelSize(UiR.dimen.ujet_psa_bottom_padding) +
                fragment.resources.getDimensionPixelSize(UiR.dimen.ujet_psa_bottom_margin)

        // Integer division. For example, with 2000 px of screen and a topPadding of 200 px,
        // displayHeight is 1900.
        val displayHeight = layout.context.resources.displayMetrics.heightPixels - topPadding / 2
        // A view the fragment has not created yet counts as 0 px.
        val titleViewHeight = fragment.titleView?.height ?: 0
        val descriptionViewHeight = fragment.descriptionView?.height ?: 0
        val nextBtnHeight = fragment.nextButton?.height ?: 0
        val scrollViewHeight = (titleViewHeight + descriptionViewHeight
                + nextBtnHeight + smartActionsContainer.height + topPadding)

        if (scrollViewHeight >= displayHeight) {
            // This equals scrollViewHeight. In the example above, 2100 px of content against a
            // displayHeight of 1900 makes the container 2100 px tall.
            layoutParams.height = (scrollViewHeight - displayHeight) + displayHeight
        }

        layout.layoutParams = layoutParams
    }

}
