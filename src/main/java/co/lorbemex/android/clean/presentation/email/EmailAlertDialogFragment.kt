/*
 * Shows one of three alerts chosen by two flags: with is_dismiss set, a yes/no exit confirmation;
 * otherwise an OK notice that shows the success icon when is_sent_message is set, and the plain
 * error when neither is set. The flags, texts and request key come from the arguments bundle that
 * newInstance builds, which onCreateDialog requires. Each answer goes to the parent fragment
 * manager as a fragment result under the request key, then the dialog closes.
 */
package co.lorbemex.android.clean.presentation.email

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

/**
 * The email form's alerts: the exit confirmation (yes / no), the notice that the email was sent,
 * and the sending error. Its result comes back under the request key with "request_code" and
 * "result_code"; an answer to the confirmation also carries "extras_clicked_button_details", true
 * for yes.
 */
class EmailAlertDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = requireArguments()
        val message = arguments.getString(ARGS_MESSAGE)
        // Example: isDismiss false with isSentMessage true gives an OK button, no "no" button and
        // a visible success icon.
        val isDismiss = arguments.getBoolean(ARGS_IS_DISMISS, false)
        val isSentMessage = arguments.getBoolean(ARGS_IS_SENT_MESSAGE, false)

        val dialog = DialogBuilderImpl(this, ujetStyle)
            .setContentResId(R.layout.ujet_dialog_alert_email)
            .setTitle(arguments.getString(ARGS_TITLE))
            .setMessage(message)
            .setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setCancelable(false)
            .build()

        accessibilityMessage = message
        isAccessibilityFocusable = false
        requestAccessibilityFocus()

        // The safe calls skip any view the layout does not contain.
        dialog.findViewById<ImageView>(R.id.email_success_icon)?.visibility =
            if (isSentMessage) View.VISIBLE else View.GONE

        dialog.findViewById<FancyButton>(R.id.yes_button)?.apply {
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)
            setText(getString(if (isDismiss) R.string.ujet_common_yes else R.string.ujet_common_ok))
            setOnClickListener {
                // The button detail repeats isDismiss, so it is true only for yes on the
                // confirmation; OK on a notice sends false.
                setResult(Activity.RESULT_OK, isDismiss)
                dismiss()
            }
        }

        // Only the confirmation can be answered with no.
        dialog.findViewById<FancyButton>(R.id.no_button)?.apply {
            UjetViewStyler.styleInvertedButton(ujetStyle, this)
            setText(getString(R.string.ujet_common_no))
            visibility = if (isDismiss) View.VISIBLE else View.GONE
            setOnClickListener {
                // Yes and no both report RESULT_OK, so a listener must read the button detail to
                // tell them apart.
                setResult(Activity.RESULT_OK, false)
                dismiss()
            }
        }
        return dialog
    }

    override fun onCancelled() {
        // The result is sent first; dismiss then runs only while the fragment is still attached
        // and not already being removed.
        setResult(Activity.RESULT_CANCELED, false)
        if (isAdded && !isRemoving) {
            dismiss()
        }
    }

    private fun setResult(resultCode: Int, clickedButtonDetails: Boolean) {
        // Without a request key no result is sent at all, though the dialog still closes.
        val requestKey = arguments?.getString(ARGS_REQUEST_KEY) ?: return
        parentFragmentManager.setFragmentResult(
            requestKey,
            bundleOf(
                "request_code" to arguments?.getInt(ARGS_REQUEST_CODE),
                "result_code" to resultCode,
                "extras_clicked_button_details" to clickedButtonDetails
            )
        )
    }

    companion object {
        private const val ARGS_REQUEST_KEY = "args_request_key"
        private const val ARGS_REQUEST_CODE = "args_request_code"
        private const val ARGS_TITLE = "title"
        private const val ARGS_MESSAGE = "message"
        private const val ARGS_IS_DISMISS = "is_dismiss"
        private const val ARGS_IS_SENT_MESSAGE = "is_sent_message"

        /**
         * The only way to supply the arguments onCreateDialog needs; a fragment made without them
         * fails in requireArguments.
         */
        fun newInstance(
            requestKey: String,
            requestCode: Int,
            title: String?,
            message: String,
            isDismiss: Boolean,
            isSentMessage: Boolean
        ) = EmailAlertDialogFragment().apply {
            arguments = bundleOf(
                ARGS_REQUEST_KEY to requestKey,
                ARGS_REQUEST_CODE to requestCode,
                ARGS_TITLE to title,
                ARGS_MESSAGE to message,
                ARGS_IS_DISMISS to isDismiss,
                ARGS_IS_SENT_MESSAGE to isSentMessage
            )
        }
    }
}
