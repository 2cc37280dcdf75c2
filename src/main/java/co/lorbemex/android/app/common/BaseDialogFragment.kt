package co.lorbemex.android.app.common

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.fragment.app.DialogFragment
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.ui.style.UjetStyle

/**
 * Base for SDK dialogs. [apiManager] and [ujetStyle] are set when the fragment attaches.
 * Cancelling a cancelable dialog (back or an outside touch) reaches [onCancelled]; on a dialog
 * that is not cancelable, back reaches [onBackPressed], which calls [onCancelled] unless
 * overridden.
 */
abstract class BaseDialogFragment : DialogFragment() {

    lateinit var apiManager: ApiManager
    lateinit var ujetStyle: UjetStyle

    /**
     * Text announced by accessibility services when the dialog shows.
     */
    var accessibilityMessage: String? = null

    /**
     * Whether the dialog content takes the accessibility focus when it shows.
     */
    var isAccessibilityFocusable = true

    private var accessibilityFocusRequested = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        apiManager = Injection.provideApiManager(context)
        ujetStyle = Injection.provideUjetStyle(context)
    }

    override fun onStart() {
        super.onStart()
        if (accessibilityFocusRequested) {
            accessibilityFocusRequested = false
            dialog?.window?.decorView?.let { announce(it) }
        }
    }

    /**
     * Announces [accessibilityMessage] (and focuses the content when [isAccessibilityFocusable])
     * once the dialog is shown.
     */
    fun requestAccessibilityFocus() {
        val decorView = dialog?.window?.decorView
        if (decorView != null && decorView.isAttachedToWindow) {
            announce(decorView)
        } else {
            accessibilityFocusRequested = true
        }
    }

    private fun announce(view: View) {
        view.post {
            accessibilityMessage?.let { view.announceForAccessibility(it) }
            if (isAccessibilityFocusable) {
                view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelled()
    }

    /**
     * Called when the user cancels the dialog.
     */
    open fun onCancelled() {
    }

    /**
     * Called for the back key while a dialog that is not cancelable shows.
     */
    open fun onBackPressed() {
        onCancelled()
    }
}
