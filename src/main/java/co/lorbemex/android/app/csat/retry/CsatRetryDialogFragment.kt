/*
 * Shows the dialog that follows a rating that failed to send, offering a resend or a skip. A
 * presenter is built in onCreate from the local repository and the shared API manager, and it is
 * started again on every onResume. Button taps go to the presenter, which reports back through
 * setLoading, showSuccess and close. The hosting context must implement OnCsatRatingListener,
 * because close reports to it.
 */
package co.lorbemex.android.app.csat.retry

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.app.csat.OnCsatRatingListener
import co.lorbemex.android.app.csat.sucess.CsatSuccessDialogFragment
import co.lorbemex.android.common.util.DialogUtil
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

/**
 * Lets the customer know that the call rating has not been submitted
 * and shows "Resend" and "Skip" buttons.
 */
internal class CsatRetryDialogFragment : BaseDialogFragment(),
    CsatRetryContract.View {

    /**
     * Survives view recreation because it is created in onCreate. The view references below are
     * cleared in onDestroyView.
     */
    private var presenter: CsatRetryPresenter? = null
    private var resendButton: FancyButton? = null
    private var titleView: TextView? = null
    private var listener: OnCsatRatingListener? = null

    /**
     * Swaps this dialog for the success dialog in the same fragment manager. If the fragment has
     * no manager or is no longer added, nothing happens, so a late presenter callback is dropped.
     */
    override fun showSuccess() {
        val fragmentManager = fragmentManager
        if (fragmentManager != null && isAdded) {
            dismiss()

            // Open success dialog fragment
            CsatSuccessDialogFragment().show(fragmentManager, TAG_SUCCESS_DIALOG_FRAGMENT)
        }
    }

    /**
     * The listener is null after onDestroyView, so a close reported after that point is ignored.
     */
    override fun close() {
        listener?.onRetryClosed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create the presenter
        val context = requireContext()
        presenter = CsatRetryPresenter(
            repositoryProvider = Injection.provideLocalRepository(context),
            communicator = apiManager,
            view = this
        )
    }

    /**
     * The dialog is not cancelable, so it only ends through the resend or skip buttons.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = DialogBuilderImpl(this, ujetStyle).apply {
            contentResId = R.layout.ujet_dialog_rating_resend
            dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT
            titleResId = 17
        }

        val dialog = builder
            .setCancelable(false)
            .build()

        // Override styling for title
        titleView = dialog.findViewById<TextView>(R.id.title).also {
            UjetViewStyler.overrideTypeface(ujetStyle, it)
            UjetViewStyler.stylePrimaryText(ujetStyle, it)
            // Reuses the title's own text as its accessibility alert description.
            DialogUtil.setAlertDescription(it.text.toString(), it)
        }

        // Override styling for buttons
        val skipButton: FancyButton = dialog.findViewById(R.id.ujet_rating_skip)
        UjetViewStyler.styleInvertedButton(ujetStyle, skipButton)

        // The resend button is looked up with a safe call, so a layout without it leaves
        // resendButton null. The skip button is declared non-null, so the layout must contain it.
        resendButton = dialog.findViewById<FancyButton>(R.id.ujet_rating_resend)?.apply {
            setOnClickListener { presenter?.onResendClicked() }
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)
        }

        // Override styling for description
        dialog.findViewById<TextView>(R.id.description).apply {
            UjetViewStyler.overrideTypeface(ujetStyle, this)
            UjetViewStyler.styleSecondaryText(ujetStyle, this)
        }

        skipButton.setOnClickListener { presenter?.onSkipClicked() }

        return dialog
    }

    override fun onCancelled() {
        // A dialog(Rating retry) is not canceled by user. Let's do nothing.
    }

    /**
     * While a resend is running, the button is disabled and shows its indicator, which blocks
     * repeated taps. When loading ends, accessibility focus moves back to the title.
     */
    override fun setLoading(loading: Boolean) {
        if (!loading) {
            titleView?.let {
                val accessibilityManager =
                        activity?.getSystemService(Context.ACCESSIBILITY_SERVICE)
                                as AccessibilityManager
                AccessibilityUtil.setupInitialFocus(accessibilityManager, it)
            }
        }

        resendButton?.isEnabled = !loading
        resendButton?.setIndicatorVisible(loading)
    }

    /**
     * Fails fast with a descriptive ClassCastException if the host does not implement
     * OnCsatRatingListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = try {
            context as OnCsatRatingListener
        } catch (exception: ClassCastException) {
            throw ClassCastException("$context should implement OnCsatRatingListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        resendButton = null
        listener = null
        titleView = null
    }

    /**
     * Started on each resume, including after returning from the background.
     */
    override fun onResume() {
        super.onResume()
        presenter?.start()
    }

    companion object {
        private const val TAG_SUCCESS_DIALOG_FRAGMENT = "CsatSuccessDialogFragment"
    }
}
