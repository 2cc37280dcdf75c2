/*
 * Shows a non-cancelable message dialog with the text enlarged. Its width is set from the display
 * unless the font size passes a limit. onCreate reads the message, with a greeting string as the
 * fallback, and onCreateDialog sizes the dialog and styles its background. show skips a dialog
 * that is already visible. Cancel and dismiss both go through dismissSafely, with no result and no
 * callback.
 */
package co.lorbemex.android.app.error

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.ui.util.DesignUtil

/**
 * Dialog about resizing the text.
 */
internal class ResizeTextDialogFragment : BaseDialogFragment() {

    private var message: String? = null

    /**
     * Dismisses only while the fragment is added and not being removed. On an exception it logs
     * the error and retries only if the given manager still holds a fragment under TAG_FRAGMENT;
     * the callers here pass null, so they never retry.
     */
    fun dismissSafely(fragmentManager: FragmentManager?) {
        try {
            if (isAdded && !isRemoving) {
                super.dismiss()
            }
        } catch (exception: Exception) {
            Logger.debug("failed to dismiss reconnection dialog: ${exception.message}")
            if (fragmentManager?.findFragmentByTag(TAG_FRAGMENT) as ResizeTextDialogFragment? != null) {
                super.dismiss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Width is the display width minus the picker margin in pixels. Oversized
        // fonts, or a missing context, use WRAP_CONTENT instead.
        val displayWidth = context?.run {
            // Unless the font size exceeds the limit, use the display width minus the margins.
            if (!ResizeTextAccessibilityUtil.isFontSizeExceededLimit(this)) {
                // getDimension returns a float that toInt truncates. For example, a 1080-pixel
                // display with a 24.75-pixel margin gives 1080 - 24 = 1056.
                DesignUtil.getDisplayMetrics(this).widthPixels -
                        resources.getDimension(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_picker_layout_margin).toInt()
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
        } ?: ViewGroup.LayoutParams.WRAP_CONTENT

        val builder = DialogBuilderImpl(this, ujetStyle).apply {
            contentResId = R.layout.ujet_dialog_resize_text
            titleResId = 17
            message = this@ResizeTextDialogFragment.message
            dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT
            dialogWidth = displayWidth
        }
        val dialog = builder
            .setCancelable(false)
            .build()

        // Set accessibility message
        accessibilityMessage = message

        // Unlike the other alert dialogs, this one takes accessibility focus itself, so its
        // enlarged text is read out.
        isAccessibilityFocusable = true
        requestAccessibilityFocus()

        (dialog.findViewById<View>(R.id.dialog_layout_view) as? LinearLayout)?.apply {
            setBackgroundColor(ujetStyle.dividerBackgroundColor)
        }

        return dialog
    }

    /**
     * The dialog is shown again only when it is not already showing, or when it is being removed.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (dialog?.isShowing != true || isRemoving) {
            super.show(manager, tag)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If there are no arguments at all, the message stays null and the dialog has no text.
            message = it.getString(ARGS_MESSAGE) ?: getString(R.string.ujet_greeting_navigation_title)
        }
    }

    /**
     * Cancelling only dismisses the dialog; it reports nothing back.
     */
    override fun onCancelled() {
        dismissSafely(null)
    }

    override fun dismiss() {
        dismissSafely(null)
    }

    companion object {

        const val TAG_FRAGMENT = "Resize Text Dialog Fragment"

        private const val ARGS_MESSAGE = "dialog_message"

        /**
         * Creates the dialog showing [message] enlarged.
         */
        fun newInstance(message: String) = ResizeTextDialogFragment().apply {
            arguments = bundleOf(ARGS_MESSAGE to message)
        }
    }
}
