/*
 * Handles the selected-menu lookup made when no agent is connected yet or after a transfer. On
 * success it marks the menu as loaded, decides from the menu's recording option whether audio is
 * recorded, updates the view only while it is active, and sets the single-channel flag. On failure
 * it re-enables the camera and turns recording off.
 */
package co.lorbemex.android.app.call.incall

import android.text.TextUtils
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.internal.Configuration

internal class ShowConnectingMessageCallback(private val presenter: InCallPresenter)
    : UseCase.UseCaseCallback<GetSelectedMenu.ResponseValue> {
    override fun onSuccess(response: GetSelectedMenu.ResponseValue) {
        presenter.selectedMenuLoaded = true
        val recordingOption = response.menu.recordingOption
        var recordingAudio = false
        if (!TextUtils.isEmpty(recordingOption)) {
            val callId = presenter.view.getOngoingCallId()
            // && binds tighter than ||, so "record_always" records outright, while
            // "record_ask_user" records only when the view's ongoing call id equals
            // "recording_permission_granted"; an empty option leaves this false.
            recordingAudio = ("record_always" == recordingOption
                    || "record_ask_user" == recordingOption && "recording_permission_granted" == callId)
        }
        if (presenter.view.isActive) {
            // During a call transfer the callback screen is shown instead of setting audio
            // recording.
            if (presenter.localRepository.isCallTransferring) {
                presenter.view.showCallbackScreen()
            } else {
                presenter.view.setAudioRecording(recordingAudio)
            }
            presenter.view.setCameraEnabled(false)
            presenter.view.setRecording(true)
        }
        val menuConfStruct = response.menu
        // Same rule as in the cached selected-menu callback: exactly one enabled channel and the
        // single-channel display setting off.
        presenter.singleChannelMenu = (menuConfStruct != null
                && menuConfStruct.channels.computeEnabledChannels(null).size == 1
                && !Configuration.getInstance().showSingleChannelEnabled)
    }

    override fun onError() {
        if (presenter.view.isActive) {
            presenter.view.setCameraEnabled(true)
            presenter.view.setRecording(false)
        }
    }
}
