/*
 * Alert dialog fragment, plus helpers that show a dialog once per tag and return the chosen button
 * as a fragment result. newInstance stores the texts and a request code in the arguments.
 * FragmentManager.showUniqueNow adds a random request key and lets the caller register for it
 * before the dialog is shown. onCreateDialog binds the arguments to the layout, and every button,
 * the cancel icon and cancellation all go through answer. answer publishes the result name and the
 * request code under that key, then dismisses the dialog.
 */
package co.lorbemex.android.app.common

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import co.lorbemex.android.R
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler
import java.util.UUID

/**
 * An alert with a title, a message and a primary and a secondary button. The answer is sent as a
 * fragment result under the request key of the dialog's arguments; read it with [getResult].
 */
class BasicAlertDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws IllegalStateException if the fragment has no arguments, as when
        // it is created without newInstance.
        val arguments = requireArguments()
        val dialog = DialogBuilderImpl(this, ujetStyle)
            .setContentResId(R.layout.ujet_dialog_alert_confirmation)
            .setGravity(Gravity.CENTER)
            .setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setCancelable(true)
            .build()

        dialog.findViewById<TextView>(R.id.title)?.apply {
            text = arguments.getString(ARG_TITLE)
            UjetViewStyler.overrideTypeface(ujetStyle, this)
            UjetViewStyler.stylePrimaryText(ujetStyle, this)
        }
        dialog.findViewById<TextView>(R.id.description)?.apply {
            text = arguments.getString(ARG_MESSAGE)
            UjetViewStyler.overrideTypeface(ujetStyle, this)
            UjetViewStyler.styleSecondaryText(ujetStyle, this)
        }
        // The cancel icon reports DISMISS, the same answer as cancelling the dialog.
        dialog.findViewById<ImageButton>(R.id.cancel_button)?.setOnClickListener { answer(UjetAlertActionResult.DISMISS) }
        dialog.findViewById<FancyButton>(R.id.first_button)?.apply {
            text = arguments.getString(ARG_PRIMARY_BUTTON)
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)
            setOnClickListener { answer(UjetAlertActionResult.PRIMARY) }
        }
        dialog.findViewById<FancyButton>(R.id.second_button)?.apply {
            val secondary = arguments.getString(ARG_SECONDARY_BUTTON)
            text = secondary
            // The secondary button is hidden for null or empty text. For example, newInstance with
            // secondaryButton null shows a one-button dialog.
            visibility = if (secondary.isNullOrEmpty()) View.GONE else View.VISIBLE
            UjetViewStyler.styleInvertedButton(ujetStyle, this)
            setOnClickListener { answer(UjetAlertActionResult.SECONDARY) }
        }
        return dialog
    }

    /**
     * Cancellation signalled by the base class reports DISMISS, so a listener gets an answer
     * instead of none.
     */
    override fun onCancelled() {
        answer(UjetAlertActionResult.DISMISS)
    }

    private fun answer(result: UjetAlertActionResult) {
        val arguments = arguments
        // Without a request key no result is sent, but the dialog is still dismissed. This happens
        // when a dialog from newInstance is not shown through FragmentManager.showUniqueNow.
        arguments?.getString(ARG_REQUEST_KEY)?.let { requestKey ->
            parentFragmentManager.setFragmentResult(requestKey, bundleOf(
                ARG_REQUEST_CODE to arguments.getInt(ARG_REQUEST_CODE),
                ARG_RESULT to result.name
            ))
        }
        // Dismisses only while the fragment is added and not already being removed, so an answer
        // during or after dismissal does not dismiss it again. Allowing state loss means answering
        // after onSaveInstanceState does not throw.
        if (isAdded && !isRemoving) {
            dismissAllowingStateLoss()
        }
    }

    companion object {
        /**
         * Public so FragmentManager.showUniqueNow can put the request key into the arguments.
         */
        const val ARG_REQUEST_KEY = "ARG_REQUEST_KEY"
        private const val ARG_REQUEST_CODE = "ARG_REQUEST_CODE"
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_MESSAGE = "ARG_MESSAGE"
        private const val ARG_PRIMARY_BUTTON = "ARG_PRIMARY_BUTTON"
        private const val ARG_SECONDARY_BUTTON = "ARG_SECONDARY_BUTTON"
        private const val ARG_RESULT = "ARG_RESULT"

        fun newInstance(
            title: String?,
            message: String?,
            primaryButton: String?,
            secondaryButton: String?,
            requestCode: Int
        ) = BasicAlertDialogFragment().apply {
            // No request key is set here; it is added when the dialog is shown.
            arguments = bundleOf(
                ARG_TITLE to title,
                ARG_MESSAGE to message,
                ARG_PRIMARY_BUTTON to primaryButton,
                ARG_SECONDARY_BUTTON to secondaryButton,
                ARG_REQUEST_CODE to requestCode
            )
        }

        /**
         * The answer a result of this dialog carries; a result without one counts as dismissed.
         */
        fun getResult(result: Bundle): UjetAlertActionResult =
            UjetAlertActionResult.values().firstOrNull { it.name == result.getString(ARG_RESULT) }
                ?: UjetAlertActionResult.DISMISS
    }
}

/**
 * Shows the dialog synchronously under tag unless the manager already holds a fragment with that
 * tag. For example, a second call while the first dialog is on screen does nothing.
 */
fun DialogFragment.showUniqueNow(
    manager: FragmentManager,
    tag: String?
) {
    val existingFragment = manager.findFragmentByTag(tag)

    if (existingFragment != null) {
        return
    }

    showNow(manager, tag)
}

/**
 * Shows [dialog] under [tag] unless a fragment with this tag is already shown. The dialog gets a
 * new request key, handed to [onShown] to listen for its result.
 */
fun FragmentManager.showUniqueNow(
    dialog: BasicAlertDialogFragment,
    tag: String?,
    onShown: FragmentManager.(requestKey: String) -> Unit
) {
    if (findFragmentByTag(tag) != null) {
        return
    }
    // A fresh random key for each show keeps the results of two dialogs from reaching each other's
    // listeners.
    val requestKey = UUID.randomUUID().toString()
    dialog.arguments = (dialog.arguments ?: Bundle()).apply {
        putString(BasicAlertDialogFragment.ARG_REQUEST_KEY, requestKey)
    }
    // The caller registers its listener before showNow, so the listener is in place before the
    // dialog can answer.
    onShown(requestKey)
    dialog.showNow(this, tag)
}
