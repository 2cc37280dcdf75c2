package co.lorbemex.android.data.model;

import androidx.annotation.Nullable;

import co.lorbemex.android.commons.domain.agent.Agent;
import co.lorbemex.android.commons.domain.agent.VirtualAgent;
import co.lorbemex.android.commons.libs.uson.SerializedName;

/**
 * A participant of a call: its role ("end_user", "agent", "virtual_agent"), status ("connected",
 * "finished", ...) and, for agents, name and avatar.
 */
public class UjetAgent {

    @SerializedName("id")
    @Nullable
    private Integer id;

    @SerializedName("role")
    @Nullable
    private String agentRole;

    @SerializedName("status")
    @Nullable
    private String status;

    @SerializedName("name")
    @Nullable
    private String name;

    @SerializedName("avatar_url")
    @Nullable
    private String avatarUrl;

    @Nullable
    public Integer getId() {
        return id;
    }

    @Nullable
    public String getAgentRole() {
        return agentRole;
    }

    @Nullable
    public String getStatus() {
        return status;
    }

    /**
     * True for a human agent.
     */
    public boolean isAgent() {
        return "agent".equals(agentRole);
    }

    /**
     * The participant as an agent to display: a VirtualAgent for a virtual agent.
     */
    public Agent getAgent() {
        int agentId = id == null ? 0 : id;
        if ("virtual_agent".equals(agentRole)) {
            return new VirtualAgent(agentId, name == null ? "" : name, avatarUrl == null ? "" : avatarUrl,
                    status == null ? "" : status);
        }
        return new Agent(agentId, name, avatarUrl);
    }
}
