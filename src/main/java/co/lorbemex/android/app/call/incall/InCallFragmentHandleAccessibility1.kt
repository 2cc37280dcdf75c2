/*
 * Makes the call timer's accessibility text be set once per focus. The first node update while
 * focused sets the announcement and raises the fragment's hasPendingTransfer flag. Losing focus
 * clears the flag, so the next focus sets it again.
 */
package co.lorbemex.android.app.call.incall

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import co.lorbemex.android.R

/**
 * Announces the call duration timer once when it receives accessibility focus.
 */
internal class InCallFragmentHandleAccessibility1(val fragment: InCallFragment) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        if (host.isAccessibilityFocused) {
            // Already set during this focus, so the node keeps its default description.
            if (fragment.hasPendingTransfer) {
                return
            }
            val message = fragment.getString(R.string.ujet_call_duration_timer_annoucement)
            info.contentDescription = message
            fragment.hasPendingTransfer = true
        } else {
            fragment.hasPendingTransfer = false
        }
    }
}
