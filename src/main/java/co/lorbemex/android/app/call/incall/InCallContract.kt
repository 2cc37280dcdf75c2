/*
 * Defines the contract between the in-call screen and its presenter. View lists every screen
 * update a presenter can ask for: call status, timer and mute or speaker state, smart actions,
 * co-browse, deflection and error dialogs. View also has getters for the content view, ongoing
 * call id, fragment manager and co-browse UI. Presenter adds nothing to BasePresenter.
 */
package co.lorbemex.android.app.call.incall

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView
import co.lorbemex.android.data.model.CallDeflection
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification

class InCallContract {

    interface View : BaseView {

        /**
         * Receives the call's start time, not an elapsed duration.
         */
        fun updateDuration(callStartTime: Long)

        fun finish()

        fun showDisconnected()

        fun showConnected()

        /**
         * status is a string resource id, not the text itself.
         */
        fun showCallStatus(@StringRes status: Int)

        fun showCallerName(displayName: String)

        fun showNumber(displayName: String)

        fun setMuted(isMute: Boolean)

        fun showTransferTarget(name: String)

        fun setSpeakerOn(isOn: Boolean)

        fun showReconnecting()

        fun setRecording(isRecording: Boolean)

        fun setVideoEnabled(isEnabled: Boolean)

        fun setCameraEnabled(isEnabled: Boolean)

        fun setVideoMuted(isMuted: Boolean)

        fun setAudioRecording(isRecording: Boolean)

        fun setHoldEnabled(isEnabled: Boolean)

        fun setHoldState(isOn: Boolean)

        fun showAudioRoute()

        fun showScreenShare()

        fun getContentView(): android.view.View

        fun getOngoingCallId(): String

        fun showSmartAction(actionType: SmartActionType)

        fun hideSmartAction()

        fun showBiometricsVerification(biometricsVerification: BiometricsVerification)

        fun showTitle(title: String)

        fun hideKeyboard()

        fun showSubtitle(subtitle: String)

        fun showCallbackScreen()

        /**
         * Takes both a string resource id and the raw error text from the API.
         */
        fun showError(errorRes: Int, apiError: String)

        fun showTransferFailed(title: String, message: String)

        fun showDeflection(priority: Int, callDeflection: CallDeflection)

        fun showMessage(priority: Int, message: String?)

        fun showEndCallDialog()

        fun isKeyboardVisible(): Boolean

        fun showCoBrowse()

        fun hideCoBrowse()

        fun showHelpText(helperText: String)

        fun dismissDialogs()

        fun showNetworkError()

        fun showRecordingDialog()

        fun showInCallControls()

        fun hideInCallControls()

        fun getFragmentManager2(): FragmentManager

        fun getCoBrowseUI(): CoBrowseUI

        fun showRetry()

        fun showCallEnded()

        fun showHoldState()

        fun showCallConnecting()

        /**
         * Shows the voicemail deflection for the menu with the given target.
         */
        fun showErrorMessage(menuId: Int, target: String)

        fun showLoading()

        fun hideLoading()

    }

    /**
     * Empty: the presenter exposes only what BasePresenter declares.
     */
    interface Presenter : BasePresenter {
    }

}
