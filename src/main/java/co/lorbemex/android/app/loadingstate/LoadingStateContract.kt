/*
 * Declares a View that carries out the outcomes of opening a channel and a Presenter that drives
 * it. The outcomes include email, URLs, calls, scheduling, voicemail, chat, PSA screens and
 * microphone permission prompts. Some View methods are queries the presenter branches on,
 * returning a Boolean: checkVoipAvailability, canUseVoip, isPermissionGranted, canRecord and
 * hasEmailClient. The nullable deflectionType arguments travel with the outcome they accompany.
 */
package co.lorbemex.android.app.loadingstate

import co.lorbemex.android.app.channel.LoadingStateInteractor
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

/**
 * Contract of the screen shown while the channel of a single-channel menu opens.
 */
internal interface LoadingStateContract {

    interface View : BaseView {
        fun closeToVoicemail()

        fun onVoicemailMenuSelected(menuId: Int, voicemailReason: String?)

        fun showPhoneInput(phoneNumber: String?, showSkipButton: Boolean, deflectionType: String?)

        fun openUrlAndFinish(url: String)

        fun sendEmail(email: String, subject: String, deflectionType: String?)

        fun showScheduleCall(useActivity: Boolean, deflectionType: String?)

        fun registerVoipCallback()

        fun checkVoipAvailability(numberSensitivity: Double): Boolean

        fun canUseVoip(): Boolean

        fun isPermissionGranted(): Boolean

        fun canRecord(): Boolean

        fun requestMicPermission()

        fun requestPermissionAlt()

        fun handleRecordingPermission(recordPermission: String)

        fun handleRecordingPermissionResult(callType: Int, result: String?)

        fun setPendingCall(menuId: Int, reason: String?)

        fun hasEmailClient(): Boolean

        fun showEmailDeflection(email: String, deflectionType: String?)

        fun showNoEmailClientError()

        fun openExternalUrl(url: String, deflectionType: String?)

        fun showMenuDisabledDialog()

        fun showMessage(message: String)

        fun finish()

        fun showPsa(channelType: ChannelType, menuId: Int)

        fun showPsaFragment(email: String, emailDeflectionType: String?)

        fun showManualRedirectionInput(phoneNumber: String?)

        fun showConnectivityError()

        fun showRecordingConfirmation()

        fun startChatService(menuId: Int)

        fun restartActivity()
    }

    /**
     * The presenter is also the LoadingStateInteractor, so one object both drives this view and
     * receives the interactor calls.
     */
    interface Presenter : BasePresenter, LoadingStateInteractor {
        fun startPresenter()

        /**
         * The recording option may be null.
         */
        fun connectWithRecording(nextMenuId: Int, recordingOption: String?)

        fun startInstantCall(menu: Menu)
    }
}
