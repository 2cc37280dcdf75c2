/*
 * Shows one bottom sheet at a time inside a CoordinatorLayout, with all state kept in the
 * companion object. addBottomSheet wraps the content in a full-screen container that carries a
 * BottomSheetBehavior. It adds the container collapsed and expands it 50 ms later. Collapsing the
 * sheet, either by dismissBottomSheet or by the user, makes the callback remove the views and
 * clear the state. The behavior field doubles as the "sheet active" marker. While it is non-null,
 * further addBottomSheet calls do nothing, and clearing it is how the callback and
 * dismissBottomSheet avoid notifying the listener twice.
 */
package co.lorbemex.android.app.chat

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import co.lorbemex.android.app.chat.view.ChatActionsMenuView
import co.lorbemex.android.app.chat.view.ChatOptionsMenuView

import com.google.android.material.bottomsheet.BottomSheetBehavior

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BottomSheetUtil {
    companion object {
        /** Whether a bottom sheet is already showing. */
        private var isShowing: Boolean = false
        /**
         * Listener of the active sheet, so dismissBottomSheet can notify it. It is cleared after
         * onDismiss is called.
         */
        private var listener: BottomSheetListener? = null
        /**
         * Behavior of the sheet currently shown. A non-null value blocks new sheets.
         */
        private var behavior: BottomSheetBehavior<*>? = null
        private var isOptionsMenuShown: Boolean = false

        /**
         * Requires the main thread, because the coroutines run on Dispatchers.Main and change
         * views.
         */
        fun addBottomSheet(context: Context, layout: CoordinatorLayout?, content: View, listener: BottomSheetListener) {
            val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
            if (behavior != null) {
                return
            }
            isShowing = true
            this.listener = listener
            listener.onShow()

            coroutineScope.launch {
                // Runs at least 100 ms after this method returns, by which point the content has
                // been attached, so the close button can take focus.
                delay(100)
                when (content) {
                    is ChatOptionsMenuView -> content.closeButton?.requestFocus()
                    is ChatActionsMenuView -> content.closeButton.requestFocus()
                }
            }
            isOptionsMenuShown = content is ChatOptionsMenuView
            // Container that carries the bottom sheet behavior
            val customSheetContainer = FrameLayout(context)
            customSheetContainer.layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .apply {
                    gravity = Gravity.CENTER
                    // Inside apply, behavior names the layout params' behavior, not the companion
                    // field. This is what lets BottomSheetBehavior.from find it below.
                    behavior = BottomSheetBehavior<View>()
            }
            // The click listener makes the full-screen container clickable, so taps are consumed
            // here instead of reaching the views beneath.
            customSheetContainer.setOnClickListener { consumeClick(it) }

            ViewCompat.setOnApplyWindowInsetsListener(customSheetContainer) { v: View, windowInsets: WindowInsetsCompat ->
                applyWindowInsets(context, v, windowInsets)
            }
            customSheetContainer.addView(content)

            layout?.addView(customSheetContainer)

            val bottomSheetBehaviour = BottomSheetBehavior.from(customSheetContainer)
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED

            // Delay to animate the bottom sheet's opening
            coroutineScope.launch {
                delay(50)
                // Seeing a different behavior, or null, means dismissBottomSheet ran during the 50
                // ms delay. In that case the sheet never leaves the collapsed state, so the
                // callback below would not fire.
                if (behavior === bottomSheetBehaviour) {
                    bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    // Dismissed while still collapsed, so no callback will remove this sheet.
                    customSheetContainer.removeAllViews()
                    layout?.removeView(customSheetContainer)
                    // isShowing stays true if another sheet registered meanwhile.
                    if (behavior == null) {
                        isShowing = false
                    }
                    coroutineScope.cancel()
                }
            }

            val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        customSheetContainer.removeAllViews()
                        layout?.removeView(bottomSheet)
                        coroutineScope.cancel()
                        bottomSheetBehaviour.removeBottomSheetCallback(this)
                        // The identity check skips notifying when dismissBottomSheet has already
                        // cleared behavior and called onDismiss. It also keeps an older sheet from
                        // clearing a newer one's state.
                        if (behavior === bottomSheetBehaviour) {
                            behavior = null
                            // A collapse not started by dismissBottomSheet notifies the listener
                            // passed to addBottomSheet here; dismissBottomSheet notifies on its own.
                            listener.onDismiss()
                            this@Companion.listener = null
                        }
                        if (behavior == null) {
                            isShowing = false
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            }

            bottomSheetBehaviour.addBottomSheetCallback(bottomSheetCallback)
            behavior = bottomSheetBehaviour
        }

        fun dismissBottomSheet() {
            // Setting the state to collapsed fires the callback registered in addBottomSheet,
            // which removes the views. Clearing behavior first makes that callback skip its own
            // onDismiss.
            behavior?.state = BottomSheetBehavior.STATE_COLLAPSED
            behavior = null
            listener?.onDismiss()
            listener = null
        }

        @Suppress("UNUSED_PARAMETER")
        private fun consumeClick(view: View) {
            /* no-op */
        }

        /**
         * Sets the view's bottom padding from the system-bar and keyboard insets, with a floor of
         * 100dp. At density 3.0 the floor is 300 px. A 120 px navigation bar therefore yields 300
         * px, while a 900 px keyboard yields 900 px. The insets are returned unchanged.
         */
        fun applyWindowInsets(context: Context, v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
            val displayMetrics = context.resources.displayMetrics

            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())

            // Bottom padding follows the insets, with a minimum of 100dp
            var placeHolderContainerBottomPadding = insets.bottom

            if(placeHolderContainerBottomPadding < (100 * displayMetrics.density).toInt())
                placeHolderContainerBottomPadding = (100 * displayMetrics.density).toInt()

            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, placeHolderContainerBottomPadding)
            return windowInsets
        }
    }

    interface BottomSheetListener {
        fun onShow()
        fun onDismiss()
    }
}
