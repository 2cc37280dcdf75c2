/*
 * Holds one chat session read from JSON, resolving the raw status and check-in strings into enums
 * and picking one channel id on each read. Equality and hashing use the same five values: id,
 * resolved status, agent id, transport type and channel id. A setStatus call therefore changes
 * both results.
 */
package co.lorbemex.android.data.model

import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.data.constant.ChatStatus
import co.lorbemex.android.data.constant.CheckInStatus

class Chat(
    @SerializedName("status")
    private var status: String? = null,

    @SerializedName("status_text")
    val statusText: String? = null,

    @SerializedName("channel_sid")
    private val channelSid: String? = null,

    @SerializedName("timeout_at")
    private val timeoutAt: String? = null,

    @SerializedName("provider_type")
    val transportType: String? = null,

    @SerializedName("provider_channel_id")
    private val providerChannelId: String? = null,

    @SerializedName("region")
    val region: String? = null,

    @SerializedName("post_session_opt_in_required")
    val postSessionOptInRequired: Boolean? = null,

    @SerializedName("post_session_required")
    val postSessionRequired: Boolean? = null,

    @SerializedName("post_session_transfer_status")
    val postSessionTransferStatus: String? = null,

    @SerializedName("check_in_status")
    private val checkInStatusKey: String? = null,

    /**
     * Whether the agent may start a co-browse session in this chat.
     */
    @SerializedName("cobrowsable")
    val isCoBrowseAvailable: Boolean = false,

    @SerializedName("last_chat_id")
    private val lastChatIdKey: Int? = null
) : Communication() {

    /**
     * The chat the conversation continues in after a transfer; this chat when there was none.
     */
    val lastChatId: Int
        get() = lastChatIdKey ?: id

    val resourceName = "chat"

    val collectionPath = "chats"

    /**
     * False for both a missing and an empty timeout_at string.
     */
    val hasTimeoutAt: Boolean
        get() = !timeoutAt.isNullOrEmpty()

    override fun getSingularName(): String {
        return resourceName
    }

    override fun getCollectionName(): String {
        return collectionPath
    }

    val chatStatus: ChatStatus
        get() {
            if (status != null) {
                // Linear match over every enum entry; an unmatched status string, like a null one,
                // reaches the Queued default below.
                for (it in ChatStatus.values()) {
                    if (it.value == status) {
                        return it
                    }
                }
            }

            return ChatStatus.Queued
        }

    val checkInStatus: CheckInStatus?
        get() {
            // Returns the first entry whose value equals check_in_status, or null when no entry
            // matches.
            for (it in CheckInStatus.values()) {
                if (it.value == checkInStatusKey) {
                    return it
                }
            }
            return null
        }

    val channelId: String?
        get() {
            // provider_channel_id wins whenever it is non-null, even if empty; channel_sid is used
            // only when it is null.
            return providerChannelId ?: channelSid
        }

    fun setStatus(status: String?) {
        this.status = status
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Chat) {
            return false
        }
        // Channel ids match when both are null or empty, or both are the same non-empty string;
        // for example, null against "" is equal, but "" against "abc" is not.
        return id == other.id &&
                // Chat status is part of a chat's identity.
                chatStatus == other.chatStatus &&
                agentId == other.agentId &&
                transportType == other.transportType &&
                (channelId.isNullOrEmpty() && other.channelId.isNullOrEmpty() ||
                        !channelId.isNullOrEmpty() && channelId == other.channelId)
    }

    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + id.hashCode()
        // Hashes the resolved enum rather than the raw string, so null and unknown statuses all
        // hash as Queued, matching equals.
        result = 31 * result + chatStatus.hashCode()
        result = 31 * result + agentId.hashCode()
        result = 31 * result + transportType.hashCode()
        // orEmpty gives a null channel id the same hash as an empty one, as equals treats them
        // alike.
        result = 31 * result + channelId.orEmpty().hashCode()
        return result
    }

    /**
     * Shows the raw stored strings rather than the resolved enums; id, agent id, co-browse and
     * last chat id are left out.
     */
    override fun toString(): String {
        return "Chat(status=$status, statusText=$statusText, channelSid=$channelSid, timeoutAt=$timeoutAt, providerType=$transportType, providerChannelId=$providerChannelId, region=$region, postSessionOptInRequired=$postSessionOptInRequired, postSessionRequired=$postSessionRequired, postSessionTransferStatus=$postSessionTransferStatus, checkInStatus=$checkInStatusKey)"
    }

}
