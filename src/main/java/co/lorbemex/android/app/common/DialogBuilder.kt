/*
 * Base builder for dialogs owned by a BaseDialogFragment. The constructor inflates the shared
 * dialog container and sets a default height and width from the display size. Subclasses fill in
 * the remaining fields and produce the Dialog in build. setCancelable edits a bit mask and returns
 * the builder so calls can be chained.
 */
package co.lorbemex.android.app.common

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import co.lorbemex.android.R
import co.lorbemex.android.commons.util.Preconditions
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.util.DesignUtil

abstract class DialogBuilder(dialogFragment: BaseDialogFragment, ujetStyle: UjetStyle) {
    protected val dialogFragment: BaseDialogFragment
    val ujetStyle: UjetStyle
    val container: ViewGroup

    @JvmField
    val context: Context

    @StyleRes
    var titleResId = 0
    var title: String? = null
    var message: String? = null
    var isEnabled = false

    @LayoutRes
    var contentResId = 0
    var contentView: View? = null
    /**
     * Bit mask of FLAG_CANCELABLE and FLAG_NONCANCELABLE; it starts as cancelable.
     */
    protected var flags = FLAG_CANCELABLE
    var dialogHeight = 0
    var dialogWidth = 0

    init {
        this.dialogFragment = Preconditions.checkNotNull(dialogFragment)
        this.ujetStyle = Preconditions.checkNotNull(ujetStyle)
        container = LayoutInflater.from(dialogFragment.context)
            .inflate(R.layout.ujet_base_dialog, null) as ViewGroup
        context = container.context

        val activity = dialogFragment.activity
        // Default height is the display height minus the top margin dimension, or 0 when the
        // fragment has no activity.
        val displayHeightPixels = if (activity == null) {
            0
        } else {
            DesignUtil.getDisplayMetrics(activity).heightPixels -
                dialogFragment.resources.getDimension(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_dialog_top_margin).toInt()
        }

        dialogHeight = displayHeightPixels

        // Default width is the display width from the container's context minus the outside margin
        // dimension.
        val displayWidthPixels = DesignUtil.getDisplayMetrics(context).widthPixels -
            context.resources.getDimension(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_dialog_outside_margin).toInt()

        dialogWidth = displayWidthPixels
    }

    fun setCancelable(cancelable: Boolean): DialogBuilder {
        flags = if (cancelable) {
            // Kotlin's infix or and and have equal precedence and apply left to right, so this
            // sets bit 0x01 and clears 0x02. For example, 0x02 becomes 0x01.
            flags or FLAG_CANCELABLE and FLAG_NONCANCELABLE.inv()
        } else {
            // Clears only the cancelable bit, so 0x01 becomes 0x00.
            flags and FLAG_CANCELABLE.inv()
        }
        return this
    }

    abstract fun build(): Dialog

    companion object {
        const val FLAG_CANCELABLE = 0x01
        const val FLAG_NONCANCELABLE = 0x02
    }
}
