/*
 * Shows a non-cancelable notice that the network connection was lost, with a progress bar and one
 * confirm button that dismisses it. The message and button text come from the arguments, with
 * string resources used as fallbacks. show skips when the dialog is already visible, so repeated
 * calls do not stack. dismiss goes through dismissSafely and then always runs onDismissCallback.
 */
package co.lorbemex.android.app.error

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.FragmentManager
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.widgets.UjetProgressBar

/**
 * This dialog shows when the network connection is lost.
 */
internal class ConnectivityDialogFragment : BaseDialogFragment() {

    private var message: String? = null
    private var buttonText: String? = null
    internal var onDismissCallback: (() -> Unit?)? = null

    /**
     * Dismisses only while the fragment is added and not being removed. If that throws, the
     * exception is logged and a second dismiss is attempted, but only when the given manager still
     * holds a fragment under TAG_FRAGMENT. dismiss passes null, so that second attempt only
     * happens for direct callers that pass a manager.
     */
    fun dismissSafely(fragmentManager: FragmentManager?) {
        try {
            if (isAdded && !isRemoving) {
                super.dismiss()
            }
        } catch (exception: Exception) {
            Logger.debug("failed to dismiss reconnection dialog: ${exception.message}")
            if (fragmentManager?.findFragmentByTag(TAG_FRAGMENT) as ConnectivityDialogFragment? != null) {
                super.dismiss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = DialogBuilderImpl(this, ujetStyle).apply {
            contentResId = R.layout.ujet_dialog_connectivity
            title = this.context.resources.getString(R.string.ujet_error_connectivity_issue)
            titleResId = 17
            message = this@ConnectivityDialogFragment.message
            dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        val dialog = builder
            .setCancelable(false)
            .build()

        // Set accessibility message
        accessibilityMessage = message

        isAccessibilityFocusable = false
        requestAccessibilityFocus()

        (dialog.findViewById<View>(R.id.confirm) as FancyButton).apply {
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)

            setText(buttonText)
            setOnClickListener { dismiss() }
        }

        (dialog.findViewById<View>(R.id.progressBar) as? UjetProgressBar)?.apply {
            setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ujetStyle.colorPrimary,
                BlendModeCompat.SRC_IN
            ))
        }

        return dialog
    }

    /**
     * newInstance stores null values, and getString then returns null, so the fallback resources
     * apply. Example: newInstance(null, null) shows the lost-connection text with the disconnect
     * label.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            message = it.getString(ARGS_MESSAGE) ?: getString(R.string.ujet_call_network_connection_lost)
            buttonText = it.getString(ARGS_CONFIRM_BUTTON_MESSAGE) ?: getString(R.string.ujet_incall_disconnect)
        }
    }

    /**
     * The dialog is shown again only when it is not already showing, or when it is on its way out.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (dialog?.isShowing != true || isRemoving) {
            super.show(manager, tag)
        }
    }

    override fun onCancelled() {
        // A dialog(Connectivity) is not intended to be canceled by user. Let's do nothing.
    }

    /**
     * The callback runs whether or not the dismissal itself happened.
     */
    override fun dismiss() {
        dismissSafely(null)
        onDismissCallback?.invoke()
    }

    companion object {

        /**
         * Public, so that callers can show the dialog under this tag and dismissSafely can find it
         * again.
         */
        const val TAG_FRAGMENT = "Connectivity Dialog Fragment"

        private const val ARGS_MESSAGE = "dialog_message"
        private const val ARGS_CONFIRM_BUTTON_MESSAGE = "button_text"

        /**
         * Creates the dialog showing [message] with a confirm button labelled [buttonText].
         */
        fun newInstance(message: String?, buttonText: String?) = ConnectivityDialogFragment().apply {
            arguments = bundleOf(ARGS_MESSAGE to message, ARGS_CONFIRM_BUTTON_MESSAGE to buttonText)
        }
    }
}
