/*
 * Shows a generic alert whose text, title, icon and result routing all come from its arguments
 * bundle. onCreate reads the arguments, and onCreateDialog builds the non-cancelable dialog from
 * them. Pressing confirm posts RESULT_OK, and cancelling posts RESULT_CANCELED; both are sent
 * through the parent fragment manager under the request key, then the dialog is dismissed. Every
 * dismiss call also runs onDismissCallback.
 */
package co.lorbemex.android.app.error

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
 * Standard alert dialog which can show any message.
 */
internal class AlertDialogFragment : BaseDialogFragment() {

    private var title: String? = null
    private var message: String? = null
    private var confirmText: String? = null
    private var iconEnabled = false
    /**
     * Invoked on every dismiss call, even when the fragment is not added and the real dismissal is
     * skipped.
     */
    internal var onDismissCallback: (() -> Unit?)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = DialogBuilderImpl(this, ujetStyle).apply {
            contentResId = R.layout.ujet_dialog_alert
            title = this@AlertDialogFragment.title
            titleResId = 17
            message = this@AlertDialogFragment.message
            dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        val dialog = builder
            .setCancelable(false)
            .build()

        // Set accessibility message
        accessibilityMessage = message

        // The message is announced through accessibilityMessage, and the dialog itself is not made
        // focusable for accessibility.
        isAccessibilityFocusable = false
        requestAccessibilityFocus()

        dialog.findViewById<ImageView>(R.id.icon).apply {
            setImageResource(R.drawable.ujet_ic_alert)
            visibility = if (iconEnabled) View.VISIBLE else View.GONE
        }

        // The result is posted before dismissing, so the listener receives it while this fragment
        // is still attached.
        dialog.findViewById<FancyButton>(R.id.confirm).apply {
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)

            // Set the button message.
            confirmText?.let { text = it }

            setOnClickListener {
                setResult(Activity.RESULT_OK)
                dismiss()
            }
        }
        return dialog
    }

    /**
     * Bundle.getString with a default returns that default when the key is missing or maps to
     * null. For example, newInstance stores a null title with error set to false, so the title
     * stays null; with error set to true, the title becomes the common error string.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            message = it.getString(ARGS_MESSAGE)
            confirmText = it.getString(ARGS_CONFIRM_BUTTON_MESSAGE)
            title = it.getString(ARGS_TITLE,
                if (it.getBoolean(ARGS_ERROR, false))
                    getString(R.string.ujet_common_error) else null)
            iconEnabled = it.getBoolean(ARGS_ALERT_ICON_ENABLED, false)
        }

        // Without a message there is nothing to show, so the dialog closes itself straight away.
        if (message == null) {
            // message is mandatory for this dialog.
            dismiss()
        }
    }

    override fun onCancelled() {
        setResult(Activity.RESULT_CANCELED)
        dismiss()
    }

    /**
     * The guard stops a second dismiss while the fragment is detached or already being removed.
     */
    override fun dismiss() {
        if (isAdded && !isRemoving) {
            super.dismiss()
        }
        onDismissCallback?.invoke()
    }

    /**
     * Builds the result from the request code and the result code. A missing request code becomes
     * Int.MIN_VALUE, and with no request key nothing is posted. For example, key "k" with code 3
     * and RESULT_OK posts request_code 3 and result_code -1 under "k".
     */
    private fun setResult(resultCode: Int) {
        val bundle = bundleOf(
            EXTRA_REQUEST_CODE to (arguments?.getInt(ARGS_REQUEST_CODE,
                DEFAULT_REQUEST_CODE) ?: DEFAULT_REQUEST_CODE),
            EXTRA_RESULT_CODE to resultCode
        )
        val requestKey = arguments?.getString(ARGS_REQUEST_KEY, null)
        if (requestKey != null) {
            parentFragmentManager.setFragmentResult(requestKey, bundle)
        }
    }

    companion object {

        /**
         * Marks a result whose creator supplied no request code.
         */
        private const val DEFAULT_REQUEST_CODE = Int.MIN_VALUE

        private const val ARGS_TITLE = "title"
        private const val ARGS_MESSAGE = "message"
        private const val ARGS_ERROR = "error"
        private const val ARGS_CONFIRM_BUTTON_MESSAGE = "confirm_button_message"
        private const val ARGS_REQUEST_CODE = "args_request_code"
        private const val ARGS_REQUEST_KEY = "args_request_key"
        private const val ARGS_ALERT_ICON_ENABLED = "alert_icon_enabled"

        private const val EXTRA_REQUEST_CODE = "request_code"
        private const val EXTRA_RESULT_CODE = "result_code"

        /**
         * Creates a new instance of the dialog that reports its result under the given request key
         */
        fun newInstance(
            requestKey: String,
            requestCode: Int,
            message: String,
            iconEnabled: Boolean
        ) = AlertDialogFragment().apply {
            arguments = bundleOf(
                ARGS_TITLE to null,
                ARGS_MESSAGE to message,
                ARGS_ERROR to false,
                ARGS_ALERT_ICON_ENABLED to iconEnabled,
                ARGS_REQUEST_KEY to requestKey,
                ARGS_REQUEST_CODE to requestCode
            )
        }
    }
}
