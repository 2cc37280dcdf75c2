package co.lorbemex.android.app.call

import android.view.View
import androidx.fragment.app.J_2
import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.data.model.VirtualAgentSettings
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI

interface CallListener {
    fun getFragmentHost(): J_2

    fun getCallView(): View?

    fun getCoBrowseUi(): CoBrowseUI

    fun onMenuSelected(menuId: Int)

    fun onTextEntered(text: String)

    fun onMessageReceived(message: String)

    /**
     * The lifecycle callbacks take a nullable Call, so implementations must handle null.
     */
    fun onCallStarted(call: Call?)

    fun onCallFailed(call: Call?)

    /**
     * Reports an error with an event type, a status code and a message, not with a Call.
     */
    fun onErrorReported(eventType: String, status: Int, errorMessage: String)

    fun onCallConnected(call: Call?)

    fun onCallHeld(call: Call?)

    fun onCallResumed(call: Call?)

    fun onCallEnded(call: Call?)

    fun onCallDropped(call: Call?)

    fun onCallTransferred(call: Call?)

    fun onCallRinging(call: Call?)

    fun onCallMissed(call: Call?)

    fun onCallVideoStarted(call: Call?)

    /**
     * The agent may be null, as may the call.
     */
    fun onCallAgentAssigned(call: Call?, agent: Agent?)

    fun onCallAgentRemoved(call: Call?, agent: Agent?)

    fun onVirtualAgentStarted(virtualAgentSettings: VirtualAgentSettings?, call: Call?)

    /**
     * onMute reports a user action, while setMuted and setSpeakerOn pass an explicit state.
     */
    fun onMute()

    fun onVideoToggled()

    fun setMuted(isMuted: Boolean)

    fun setSpeakerOn(isOn: Boolean)

    fun onRecordStarted()

    fun onRatingChanged(rating: Int)

    fun onHangUp()

    fun onCallRecordStopped(call: Call?)

    fun onBackPressed()
}
