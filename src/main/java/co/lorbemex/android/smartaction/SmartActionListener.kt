package co.lorbemex.android.smartaction

import android.view.View

import androidx.fragment.app.FragmentManager

import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI

/**
 * A listener class for smart action
 */
interface SmartActionListener {

    /**
     * Shows toast
     */
    fun showToast(message: String)

    /**
     * Shows dialog with title and message
     */
    fun showDialog(title: String, message: String)

    /**
     * Returns visibility of the view associated with smart action
     */
    fun isVisible(): Boolean

    /**
     * Returns the view associated with smart action
     */
    fun getView(): View?

    /**
     * Returns the fragment manager associated with smart action to manage the transaction and fragment
     */
    fun getFragmentManager(): FragmentManager?

    /**
     * Returns cobrowse UI builder
     */
    fun getCoBrowseUI(): CoBrowseUI?

    /**
     * Shows the particular message of a relevant smart action
     * like verification or cobrowse etc.
     */
    fun showMessage(message: String)

    /**
     * Dismiss smart action response view.
     */
    fun dismiss()
}
