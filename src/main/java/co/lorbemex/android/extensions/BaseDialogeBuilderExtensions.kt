package co.lorbemex.android.extensions

import android.content.Context
import co.lorbemex.android.app.common.DialogBuilder
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.util.DesignUtil

/**
 * Returns this builder for chaining. Height and width change only in landscape.
 */
fun DialogBuilder.sizeDialogToScreen(context: Context): DialogBuilder {
    // Size the dialog to the display, leaving out the system bar insets.
    if (Degrees.isLandscape(Degrees.getOrientation(context))) {
        val displayMetrics = DesignUtil.getDisplayMetrics(context)
        val systemBarInsets = DesignUtil.getSystemBarInsets(context)

        // For example, a 2400 px display height with 80 top and 120 bottom insets gives 2200.
        val dialogHeight = displayMetrics.heightPixels - systemBarInsets.top - systemBarInsets.bottom
        val dialogWidth = displayMetrics.widthPixels - systemBarInsets.left - systemBarInsets.right
        this.dialogHeight = dialogHeight
        this.dialogWidth = dialogWidth
    }
    return this
}
