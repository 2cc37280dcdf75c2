package co.lorbemex.android.data.model;

import androidx.annotation.Nullable;

import co.lorbemex.android.commons.domain.agent.Agent;
import co.lorbemex.android.commons.domain.agent.VirtualAgent;
import co.lorbemex.android.clean.entity.enduser.EndUser;
import co.lorbemex.android.commons.libs.uson.SerializedName;

/**
 * Fields a call and a chat share as the server sends them. Subclasses name their resource
 * ("call"/"chat") and collection ("calls"/"chats"), which is also the communication type used in
 * API paths.
 */
public abstract class Communication {

    @SerializedName("id")
    private int id;

    @SerializedName("agent_id")
    @Nullable
    private Integer agentId;

    @SerializedName("virtual_agent_id")
    @Nullable
    private Integer virtualAgentId;

    @SerializedName("menu_id")
    private int menuId;

    @SerializedName("lang")
    @Nullable
    private String language;

    @SerializedName("menu_name")
    @Nullable
    private String menuName;

    @SerializedName("menu_path")
    @Nullable
    private String menuPath;

    @SerializedName("session_id")
    @Nullable
    private String sessionId;

    @SerializedName("agent")
    @Nullable
    private Agent agent;

    @SerializedName("virtual_agent")
    @Nullable
    private VirtualAgent virtualAgent;

    @SerializedName("end_user")
    @Nullable
    private EndUser endUser;

    @SerializedName("answered")
    private boolean answered;

    @SerializedName("skip_rating")
    @Nullable
    private Boolean skipRating;

    @SerializedName("rating_enabled")
    private boolean ratingEnabled;

    @SerializedName("survey_enabled")
    private boolean surveyEnabled;

    @SerializedName("post_session_enabled")
    private boolean postSessionEnabled;

    public abstract String getSingularName();

    public abstract String getCollectionName();

    /**
     * The type used in API paths such as {commType}/{commId}/survey.
     */
    public String getCommunicationType() {
        return getCollectionName();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Nullable
    public Integer getAgentId() {
        return agentId;
    }

    @Nullable
    public Integer getVirtualAgentId() {
        return virtualAgentId;
    }

    public int getMenuId() {
        return menuId;
    }

    /**
     * The language of the communication, empty when the server sent none.
     */
    public String getLanguage() {
        return language == null ? "" : language;
    }

    @Nullable
    public String getMenuName() {
        return menuName;
    }

    @Nullable
    public String getMenuPath() {
        return menuPath;
    }

    /**
     * Empty when the server sent none.
     */
    public String getSessionId() {
        return sessionId == null ? "" : sessionId;
    }

    @Nullable
    public Agent getAgent() {
        return agent;
    }

    @Nullable
    public VirtualAgent getVirtualAgent() {
        return virtualAgent;
    }

    /**
     * The end user the communication belongs to.
     */
    @Nullable
    public EndUser getEndUser() {
        return endUser;
    }

    /**
     * True once an agent took the communication.
     */
    public boolean isAnswered() {
        return answered;
    }

    /**
     * True when the end user is not to be asked for a rating of this communication.
     */
    @Nullable
    public Boolean getSkipRating() {
        return skipRating;
    }

    public boolean isRatingEnabled() {
        return ratingEnabled;
    }

    public boolean isSurveyEnabled() {
        return surveyEnabled;
    }

    public boolean isPostSessionEnabled() {
        return postSessionEnabled;
    }
}
