/*
 * Shows a non-cancelable, centred dialog saying a call was interrupted, with displayName put into
 * an HTML message. onCreate creates the inflater, so displayName and callId must be set before
 * onCreateDialog builds the content. The first button restarts the call service for callId and
 * then finishes the host activity. The second button and the back key only finish the activity.
 */
package co.lorbemex.android.app.call.incall

import androidx.core.text.HtmlCompat
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.LayoutRes
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.service.UjetCallService
import co.lorbemex.android.ui.button.FancyButton

class CallInterruptedDialogFragment : BaseDialogFragment() {

    /**
     * Created from the activity in onCreate. createContentView casts the inflate result to a
     * non-null ViewGroup, so a null inflater at that point throws.
     */
    var inflater: LayoutInflater? = null

    var contentView: ViewGroup? = null

    var displayName: String? = null

    /**
     * If this is still null when the first button is tapped, the tap does nothing and the activity
     * stays open.
     */
    var callId: Int? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        inflater?.inflate(R.layout.ujet_dialog_base_rating, null) as ViewGroup?
        contentView = createContentView(R.layout.ujet_call_interrupted_dialog)

        return DialogBuilderImpl(this, ujetStyle).apply {
            contentView = this@CallInterruptedDialogFragment.contentView
            setCancelable(false)
            dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.CENTER
        }.setCancelable(false).build()
    }

    override fun onBackPressed() {
        activity?.finish()
    }

    private fun createContentView(@LayoutRes layoutResId: Int): ViewGroup {
        val contentView = inflater?.inflate(layoutResId, null) as ViewGroup
        contentView.findViewById<TextView>(R.id.message).apply {
            // The string resource is a format pattern that takes displayName as its argument. The
            // result is parsed as legacy-mode HTML, so markup in it shows as styled text. A null
            // displayName is formatted as the text null.
            text = HtmlCompat.fromHtml(String.format(getString(R.string.ujet_call_reconnect_content), displayName), HtmlCompat.FROM_HTML_MODE_LEGACY)
            typeface = ujetStyle.typeFace
            setTextColor(ujetStyle.textSecondaryColor)
        }

        contentView.findViewById<FancyButton>(R.id.first_button).setOnClickListener {
            val context = activity ?: return@setOnClickListener
            val callId = callId ?: return@setOnClickListener

            // Asks the call service to start for the stored call id, and only then closes the host
            // activity.
            UjetCallService.startCallService(context, callId, null, false)
            context.finish()
        }

        contentView.findViewById<FancyButton>(R.id.second_button).setOnClickListener {
            activity?.finish()
        }

        return contentView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inflater = LayoutInflater.from(activity)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference with the view, so each onCreateDialog builds a new one.
        contentView = null
    }

    companion object

}
