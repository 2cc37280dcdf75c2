package co.lorbemex.android.common.util

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentManager
import co.lorbemex.android.app.error.ResizeTextDialogFragment

/**
 * Shows a view's text enlarged while the user long-presses it.
 */
object TouchEventUtil {

    /**
     * A long press on [view] shows [text] in the resize text dialog; releasing closes it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun handleLongPressAndReleaseEvents(view: View, text: String, fragmentManager: FragmentManager) {
        view.setOnLongClickListener {
            if (!fragmentManager.isStateSaved &&
                fragmentManager.findFragmentByTag(ResizeTextDialogFragment.TAG_FRAGMENT) == null) {
                ResizeTextDialogFragment.newInstance(text).show(fragmentManager, ResizeTextDialogFragment.TAG_FRAGMENT)
            }
            true
        }
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                (fragmentManager.findFragmentByTag(ResizeTextDialogFragment.TAG_FRAGMENT) as? ResizeTextDialogFragment)
                    ?.dismissSafely(fragmentManager)
            }
            false
        }
    }
}
