package co.lorbemex.android.data.call

import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.commons.domain.agent.VirtualAgent
import co.lorbemex.android.service.common.AgentManager

/**
 * State of the running call shared by the call service and the in-call screen: audio choices,
 * when the call started (elapsedRealtime, 0 before it connected) and who is on it. The agents
 * come from the service's AgentManager.
 */
internal class InCallState(private val agentManager: AgentManager) {
    var muted = false
    var speakerOn = false
    var callStartTime = 0L
    var isOnHold = false
    var isHoldEnabled = false

    /**
     * True while the call waits for a human agent after its virtual agent finished.
     */
    private var waitingForAgent = false

    fun setWaitingForAgent(waitingForAgent: Boolean) {
        this.waitingForAgent = waitingForAgent
    }

    val agents: List<Agent>
        get() = agentManager.getAllAgents()

    val isVirtualAgentConnected: Boolean
        get() = !waitingForAgent && agents.any { it is VirtualAgent }

    val isAgentConnected: Boolean
        get() = !waitingForAgent && agents.any { it !is VirtualAgent }

    /**
     * Deflection is offered only until a human agent takes the call.
     */
    val isDeflectionDisabled: Boolean
        get() = isAgentConnected

    fun shouldMute(): Boolean = muted

    /**
     * Back to the state of a new call.
     */
    fun resetState() {
        muted = false
        speakerOn = false
        callStartTime = 0L
        isOnHold = false
        isHoldEnabled = false
        waitingForAgent = false
    }
}
