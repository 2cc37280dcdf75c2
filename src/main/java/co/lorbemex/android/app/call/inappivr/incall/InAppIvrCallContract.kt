/*
 * Declares the pair of interfaces for the in-app IVR call screen. The presenter drives the dialog
 * only through View: it shows agent details, the menu path, the connectivity dialog and CSAT, and
 * it closes the activity.
 */
package co.lorbemex.android.app.call.inappivr.incall

import androidx.fragment.app.FragmentManager

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification

internal class InAppIvrCallContract {
    interface View : BaseView {
        fun closeActivity()
        fun startBiometricsVerification(biometricsVerification: BiometricsVerification)
        fun loadAvatar(url: String?)
        /**
         * The presenter passes this manager on unchanged from its listener method
         * getFragmentManager.
         */
        fun provideFragmentManager(): FragmentManager
        fun getCoBrowseUI(): CoBrowseUI?
        fun showConnectivityDialog()
        fun hideConnectivityDialog()
        fun setAgentVisible(visible: Boolean)
        fun setMenuPath(path: String?)
        fun setAgentName(agentName: String?)
        fun showCsat()
    }

    interface Presenter : BasePresenter
}
