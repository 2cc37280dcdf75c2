/*
 * Defines the callback contract between call handling and the screen that shows it. Implementers
 * supply the fragment manager, call view and co-browse UI to render into. They receive callbacks
 * for each call state change, agent assignment and removal, user input such as menu picks and
 * typed text, and control changes such as mute, speaker, video and recording.
 */
package co.lorbemex.android.app.call

import android.view.View
import androidx.fragment.app.FragmentManager
import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.data.model.VirtualAgentSettings
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI

/**
 * What UjetCallService reports to the in-call screen (InCallPresenter).
 */
internal interface CallListener {
    val fragmentHost: FragmentManager

    /**
     * May be null, so callers must handle the case where no call view exists.
     */
    val callView: View?

    val coBrowseUi: CoBrowseUI

    fun onMenuSelected(menuId: Int)

    fun onTextEntered(text: String)

    fun onMessageReceived(message: String?)

    fun onCallStarted(call: Call)

    fun onErrorReported(eventType: String, status: Int, errorMessage: String?)

    fun onCallConnected(call: Call)

    fun onCallHeld(call: Call)

    fun onCallResumed(call: Call)

    fun onCallDropped(call: Call)

    fun onCallTransferred(call: Call)

    fun onCallEscalating(call: Call)

    fun onCallRinging(call: Call)

    fun onCallMissed(call: Call)

    fun onCallVideoStarted(call: Call)

    fun onVoicemailConnecting(call: Call)

    fun onCallAgentAssigned(call: Call, agent: Agent)

    fun onCallAgentRemoved(call: Call, agent: Agent)

    /**
     * Settings may be null, while the call is always passed in.
     */
    fun onVirtualAgentStarted(virtualAgentSettings: VirtualAgentSettings?, call: Call)

    fun onMute()

    fun onVideoToggled()

    fun setMuted(isMuted: Boolean)

    fun setSpeakerOn(isOn: Boolean)

    fun onRecordStarted()

    fun onRatingChanged(rating: Int)

    fun onHangUp()

    fun onCallRecordStopped(call: Call)

    fun onBackPressed()
}
