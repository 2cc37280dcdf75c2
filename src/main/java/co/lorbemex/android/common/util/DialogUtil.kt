/*
 * Accessibility helpers for dialogs: they prefix spoken titles and descriptions with a localized
 * alert word followed by a period, build a padded title view, and blank out a window's own title.
 */
package co.lorbemex.android.common.util

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.TextView

import co.lorbemex.android.R
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.ui.util.DesignUtil

internal object DialogUtil {
    /**
     * A null description leaves the view's content description untouched.
     */
    fun setAlertDescription(description: String?, viewGroup: View) {
        description?.let {
            val content = "${getAlertPrefix(viewGroup.context)} $description"
            AccessibilityUtil.overrideContentDescription(viewGroup, content)
        }
    }

    fun getAlertPrefix(context: Context): String = "${context.getString(R.string.ujet_common_alert)}."

    fun createTitleView(context: Context, title: String): TextView {
        return TextView(context).apply {
            text = title
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            AccessibilityUtil.overrideContentDescription(this, "${getAlertPrefix(context)} $title")
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setTextAppearance(android.R.style.TextAppearance_Medium)
            // Padding is 16 dp on every side, converted to pixels for this device.
            setPaddingRelative(DesignUtil.dpToPx(context, 16).toInt(),
                DesignUtil.dpToPx(context, 16).toInt(),
                DesignUtil.dpToPx(context, 16).toInt(),
                DesignUtil.dpToPx(context, 16).toInt()
            )
        }
    }

    fun hideWindowTitle(window: Window?) {
        // A blank title replaces any previous one, and the decor view itself is marked as not
        // important for accessibility.
        window?.setTitle(" ")
        window?.decorView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}
