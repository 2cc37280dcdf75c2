package co.lorbemex.android.data.model

import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.data.constant.CallType
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

class Call : Communication {

    @SerializedName("key")
    private var key: String? = null

    @SerializedName("selected_menu")
    private var selectedMenu: CommunicationMenu? = null

    @SerializedName("status")
    private var status: String? = null

    @SerializedName("type")
    private var type: String? = null

    @SerializedName("voip_provider")
    var voipProvider: String? = null
        private set

    @SerializedName("created_at")
    private var createdAt: String? = null

    @SerializedName("agent_sid")
    private var agentSid: String? = null

    @SerializedName("end_user_sid")
    private var endUserSid: String? = null

    @SerializedName("participants")
    var participants: List<UjetAgent>? = null
        private set

    @SerializedName("fail_reason")
    var failReason: String? = null
        private set

    @SerializedName("region")
    var region: String? = null
        private set

    @SerializedName("announcement_interval")
    var announcementInterval = 0
        private set

    @SerializedName("scheduled_at")
    var scheduledAt: String? = null
        private set

    @SerializedName("recording_permitted")
    var isRecordingPermitted = false
        private set

    /**
     * Whether video can be shared on the call.
     */
    @SerializedName("video_supported")
    var isVideoSupported = false
        private set

    /**
     * The end user's number of a scheduled call.
     */
    @SerializedName("phone_number")
    var phoneNumber: String? = null
        private set

    /**
     * The agent the call is assigned to, before one joins as a participant.
     */
    @SerializedName("assigned_agent")
    var assignedAgent: Agent? = null
        private set

    /**
     * Id of the scheduled call that follows this one, 0 for none.
     */
    @SerializedName("next_call_id")
    var nextCallId = 0
        private set

    /**
     * The VoIP provider's reference of the call, handed to the call transport.
     */
    @SerializedName("voip_session_id")
    var voipSessionId: String? = null
        private set

    constructor() : super()
    /**
     * Creates a call that only carries its id.
     *
     * @param id Call id.
     */
    constructor(id: Int) : super() {
        this.id = id
        // A call created from an id alone is an incoming call.
        type = "IncomingCall"
    }

    /**
     * A null or unrecognised status counts as not open. Voicemail is open, but VoicemailReceived
     * and VoicemailRead are not.
     */
    val isOpen: Boolean
        get() {
            val status = CallStatus.find(status) ?: return false
            return status == CallStatus.Scheduled || status == CallStatus.Queued || status == CallStatus.Assigned || status == CallStatus.VaAssigned || status == CallStatus.Connecting || status == CallStatus.Connected || status == CallStatus.VaConnected || status == CallStatus.Voicemail
        }
    val isVoicemail: Boolean
        get() {
            val status = CallStatus.find(status)
            return status != null && (status == CallStatus.Voicemail || status == CallStatus.VoicemailReceived || status == CallStatus.VoicemailRead)
        }
    /**
     * A null or unrecognised type counts as live. Only voicemails and scheduled-type calls are
     * excluded.
     */
    val isLiveCall: Boolean
        get() = !isVoicemail && (CallType.find(type) != CallType.Scheduled)
    val isEnded: Boolean
        get() {
            val status = CallStatus.find(status)
            return status != null && status.isEnded
        }

    override fun getSingularName(): String {
        return "call"
    }

    override fun getCollectionName(): String {
        return "calls"
    }

    /**
     * Picks the first end_user participant that has not finished. Returns -1 when participants are
     * null, none match, or the match has no id.
     */
    val endUserId: Int
        get() {
            if (participants == null) {
                return -1
            }
            var endUser: UjetAgent? = null
            for (agent in participants!!) {
                if ("end_user" == agent.agentRole && "finished" != agent.status) {
                    endUser = agent
                    break
                }
            }
            return if (endUser != null && endUser.id != null) {
                endUser.id!!
            } else -1
        }
    /**
     * 0 stands for no selected menu.
     */
    val selectedMenuId: Int
        get() = if (selectedMenu == null) 0 else selectedMenu!!.getId()

    /**
     * An id-only call with id 5 prints as IncomingCall@5.
     */
    override fun toString(): String {
        return type + "@" + id
    }

    /**
     * When the call was created, in epoch seconds; 0 when created_at is missing or not ISO 8601.
     */
    val startTime: Long
        get() = try {
            createdAt?.let { OffsetDateTime.parse(it).toEpochSecond() } ?: 0L
        } catch (e: DateTimeParseException) {
            0L
        }

    /**
     * The human and virtual agents still on the call; null when the call has no participant list.
     */
    val agents: List<Agent>?
        get() = participants
            ?.filter { (it.isAgent || it.agentRole == "virtual_agent") && it.status != "finished" }
            ?.map { it.getAgent() }

    val callStatus: CallStatus?
        get() = CallStatus.find(status)

    val callType: CallType?
        get() = CallType.find(type)

    /**
     * This applies only when there is no agent id, a virtual agent id is set, and participants are
     * non-empty. It is true only if some virtual agent has finished, no virtual agent is still
     * connected, and no agent participant is unfinished.
     */
    val isWaitingForAgent: Boolean
        get() {
            if (agentId == null && virtualAgentId != null && participants != null && participants!!.isNotEmpty()) {
                return if (participants!!.none { it.agentRole == "virtual_agent" && it.status == "finished" }) {
                    false
                } else !participants!!.any { it.agentRole == "virtual_agent" && it.status == "connected" } && participants!!.none { it.agentRole == "agent" && it.status != "finished" }
            }
            return false
        }

}
