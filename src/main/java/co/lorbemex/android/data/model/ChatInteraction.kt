/*
 * Holds one past conversation from the chat history as read from JSON: its communication id and
 * type, transcript metadata and its list of entries.
 */
package co.lorbemex.android.data.model

import co.lorbemex.android.commons.libs.uson.SerializedName

data class ChatInteraction(
    @SerializedName("comm_type")
    private var commType: String? = null,

    @SerializedName("comm_id")
    val commId: Int? = null,

    @SerializedName("transcript_version")
    private val transcriptVersion: String? = null,

    @SerializedName("assigned_at")
    private val assignedAt: String? = null,

    @SerializedName("timezone")
    private val timezone: String? = null,

    @SerializedName("entries")
    var entries: List<Entries>? = null
)
