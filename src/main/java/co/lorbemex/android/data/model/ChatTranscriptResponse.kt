package co.lorbemex.android.data.model

import co.lorbemex.android.commons.libs.uson.SerializedName
import java.io.File

data class ChatTranscriptResponse(
    @SerializedName("status")
    val status: String? = null,

    @SerializedName("chat_transcript_id")
    val chatTranscriptId: Int? = null,

    @SerializedName("failed_reason")
    private val failedReason: String? = null,

    @SerializedName("chat_id")
    private val chatId: Int? = null,

    @SerializedName("transcript_requested_count")
    private val transcriptRequestedCount: Int? = null
) {

    /**
     * These two carry no SerializedName and are filled in after a download. As body properties,
     * they are left out of the data class equals, hashCode and copy; transient, they are no part of
     * the JSON either (a JVM's Gson cannot read java.io.File's own fields).
     */
    @Transient
    var transcriptFile: File? = null
    @Transient
    var transcriptName: String? = null
}
