/*
 * Forwards call-control requests to a UjetCallService, and does nothing while service is null.
 * Each toggle flips its in-call state flag before asking the service to apply it. The toggles
 * return true only when a service was present.
 */
package co.lorbemex.android.app.call.incall

import co.lorbemex.android.data.constant.CallFailReason
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.service.UjetCallService

class CallServiceAdapter : CallServiceInteractor {

    var service: UjetCallService? = null

    override fun cancelCall(message: String?) {
        service?.apply {
            // Polling is switched off before the call is ended, with the end user given as the
            // fail reason.
            callManager?.polling = false
            endCall(CallFailReason.EndUserCanceled, message)
        }
    }

    override fun toggleMute(): Boolean {
        return service?.apply {
            inCallState.muted = !inCallState.muted
            updateMute()
        } != null
    }

    override fun toggleSpeaker(): Boolean {
        return service?.apply {
            inCallState.speakerOn = !inCallState.speakerOn
            updateSpeaker()
        } != null
    }

    override fun escalateCall() {
        service?.callManager?.escalateCall()
    }

    override fun sendRating() {
        val service = service ?: return
        val call = service.callManager?.currentCall ?: return
        // Only voicemail calls are recorded as a left voicemail, with the service's voicemail
        // reason. For other calls, or with no current call, nothing is sent.
        if (call.isVoicemail) {
            Injection.provideDeflectedEventManager(service.applicationContext)
                    .recordVoicemailLeft(call.id, service.voicemailReason)
        }
    }
}
