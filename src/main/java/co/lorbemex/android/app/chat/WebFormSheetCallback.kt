/*
 * Drives the web form bottom sheet of ChatFragment, snapping drags to fully open or closed and
 * reshaping its container once each state settles. onSlide compares each slide offset with the
 * fragment's bottomSheetOffset. onStateChanged writes that field, 1.0 on expand and 0.0 on
 * collapse, so the two methods share it. On collapse the header hides, the container's top margin
 * goes to zero, and its height and the peek height come from fragment values; the container is
 * also hidden when fragment.endedFlag is set. In every other state the container fills its parent,
 * and on expand it gets a top margin of the system bar inset and the header shows.
 */
package co.lorbemex.android.app.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.ui.util.DesignUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A callback that handles the web form bottom sheet states.
 */
internal class WebFormSheetCallback(
    private val headerView: TextView,
    private val fragment: ChatFragment,
    private val activity: FragmentActivity
) : BottomSheetBehavior.BottomSheetCallback() {

    override fun onSlide(
        bottomSheet: View,
        slideOffset: Float
    ) {
        // The stored offset is 1.0 after expanding and 0.0 after collapsing. For example, stored
        // 1.0 and slide 0.8 give 0.2, so a downward drag sets STATE_COLLAPSED. A zero diff
        // does nothing.
        val diff = fragment.bottomSheetOffset - slideOffset
        // While the sheet is marked hidden, slides leave its state alone.
        if (!fragment.isBottomSheetHidden) {
            if(diff > 0) {
                fragment.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
            } else if(diff < 0) {
                fragment.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun onStateChanged(
        bottomSheet: View,
        newState: Int
    ) {
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            headerView.visibility = View.GONE
            val bottomContainer2 = fragment.bottomSheetContainer2
            if (bottomContainer2 != null) {
                // The container's layout params must be MarginLayoutParams, or this cast throws
                // ClassCastException.
                val layoutParams = bottomContainer2.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = 0
                bottomContainer2.layoutParams = layoutParams
            }
            val bottomContainer = fragment.bottomSheetContainer2
            if (bottomContainer != null) {
                val layoutParams = bottomContainer.layoutParams
                layoutParams.height = fragment.currentFormIndex
                bottomContainer.layoutParams = layoutParams
            }
            fragment.bottomSheetBehavior?.peekHeight = fragment.applyAccessibilityFocus()
            // After this reset an upward drag expands the sheet: stored 0.0 and slide 0.3 give a
            // diff of -0.3, which requests STATE_EXPANDED.
            fragment.bottomSheetOffset = 0.0f

            if (fragment.endedFlag) {
                val bottomContainer23 = fragment.bottomSheetContainer2
                if (bottomContainer23 != null) {
                    bottomContainer23.visibility = View.GONE
                }
            }

        } else {
            val bottomContainer3 = fragment.bottomSheetContainer2
            if (bottomContainer3 != null) {
                val layoutParams = bottomContainer3.layoutParams
                // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the container fills its parent in
                // every state other than collapsed, including dragging and settling.
                layoutParams.height = -1
                bottomContainer3.layoutParams = layoutParams
            }
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                fragment.bottomSheetOffset = 1.0f
                headerView.visibility = View.VISIBLE
                val bottomContainer4 = fragment.bottomSheetContainer2
                if (bottomContainer4 != null) {
                    val layoutParams = bottomContainer4.layoutParams as ViewGroup.MarginLayoutParams
                    // The system bar inset keeps the expanded form below the status bar instead of
                    // under it.
                    layoutParams.topMargin = DesignUtil.getSystemBarInsets(this.activity).top
                    bottomContainer4.layoutParams = layoutParams
                }
            }
        }
    }
}
