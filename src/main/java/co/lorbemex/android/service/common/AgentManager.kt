package co.lorbemex.android.service.common

import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.data.model.Communication

/**
 * The agents taking part in the current communication. A chat keys them by their identity in the
 * conversation; a call by their agent id.
 */
internal class AgentManager {

    private val agents = LinkedHashMap<String, Agent>()

    @Synchronized
    fun addAgent(identity: String, agent: Agent) {
        agents[identity] = agent
    }

    fun addAgent(agent: Agent) = addAgent(agent.id.toString(), agent)

    /**
     * Replaces the known agents with [agents].
     */
    @Synchronized
    fun updateAgents(agents: List<Agent>) {
        this.agents.clear()
        agents.forEach { this.agents[it.id.toString()] = it }
    }

    @Synchronized
    fun getAgent(identity: String): Agent? = agents[identity]

    /**
     * The known agent the communication is assigned to, else the agent it carries.
     */
    fun findAgent(communication: Communication): Agent? =
        communication.agentId?.let { getAgent(it.toString()) } ?: communication.agent

    @Synchronized
    fun removeAgent(identity: String) {
        agents.remove(identity)
    }

    fun removeAgent(id: Int) = removeAgent(id.toString())

    @Synchronized
    fun getAllAgents(): List<Agent> = agents.values.toList()
}
