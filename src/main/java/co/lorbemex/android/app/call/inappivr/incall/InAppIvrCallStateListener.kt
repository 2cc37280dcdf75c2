/*
 * Lists the callbacks the in-app IVR call service uses to reach the call screen: the ready and
 * ended events, plus requests for the fragment manager, co-browse UI, biometrics and connectivity
 * dialog.
 */
package co.lorbemex.android.app.call.inappivr.incall

import androidx.fragment.app.FragmentManager

import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI

interface InAppIvrCallStateListener {
    fun onCallReady()
    fun onCallEnded()
    fun getFragmentManager(): FragmentManager
    fun getCoBrowseUI(): CoBrowseUI?
    fun logAgentNames()
    fun startBiometricsVerification()
    fun hideConnectivityDialog()
    fun showConnectivityDialog()
}
