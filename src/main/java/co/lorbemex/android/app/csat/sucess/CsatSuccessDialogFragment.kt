/*
 * Shows a confirmation that a rating was submitted. A presenter is built in onCreate from this
 * view and the shared Configuration, and it is started on every onResume. The close button calls
 * close, which notifies the hosting OnCsatRatingListener. The close button is only made visible
 * when the configuration allows it.
 */
package co.lorbemex.android.app.csat.sucess

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.app.csat.OnCsatRatingListener
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

/**
 * After completing a call rating, show this dialog to let the customer know
 * that you completed a call rating successfully.
 * When you tap a "Close" button, close the dialog.
 */
internal class CsatSuccessDialogFragment : BaseDialogFragment(),
    CsatSuccessContract.View {

    private var presenter: CsatSuccessPresenter? = null
    private var listener: OnCsatRatingListener? = null
    /**
     * Read once when the fragment is constructed, and passed to the presenter so both use the same
     * settings.
     */
    private val configuration = Configuration.getInstance()

    override fun close() {
        listener?.onSuccessClosed()
    }

    /**
     * The dialog is not cancelable, so it is closed through the close button or through the
     * presenter.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = DialogBuilderImpl(this, ujetStyle).apply {
            title = this.context.resources.getString(R.string.ujet_rating_success_title)
            contentResId = R.layout.ujet_dialog_rating_success
            dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT
            titleResId = 17
        }

        val dialog = builder
            .setCancelable(false)
            .build()

        // Override styling for description
        dialog.findViewById<TextView>(R.id.description).apply {
            UjetViewStyler.overrideTypeface(ujetStyle, this)
            UjetViewStyler.styleSecondaryText(ujetStyle, this)
        }

        // Override styling for colors
        dialog.findViewById<ImageView>(R.id.circle).apply {
            setColorFilter(ujetStyle.colorPrimary)
        }

        // The close button may be absent from the layout. Visibility is only ever set to VISIBLE
        // here, so when showCsatSkipButton is false the button keeps whatever visibility the
        // layout gives it.
        val closeButton: FancyButton? = dialog.findViewById(R.id.ujet_rate_close_button)
        if (closeButton != null) {
            if (configuration.showCsatSkipButton) {
                closeButton.visibility = View.VISIBLE
            }
            closeButton.setOnClickListener { close() }
        }

        return dialog
    }

    /**
     * Throws a descriptive ClassCastException when the host does not implement
     * OnCsatRatingListener, so close always has a target while the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = try {
            context as OnCsatRatingListener
        } catch (exception: ClassCastException) {
            throw ClassCastException("$context should implement OnCsatRatingListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create the presenter
        presenter = CsatSuccessPresenter(this, configuration)
    }

    /**
     * Clears the listener so that a close after the view is gone notifies no one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        presenter?.start()
    }

    companion object
}
