/*
 * Carries two optional chat flags read by serialized field name; each stays null when absent.
 */
package co.lorbemex.android.clean.entity.company

import co.lorbemex.android.commons.libs.uson.SerializedName

data class ChatSettings(
    @SerializedName("email_transcripts") private val emailTranscripts: Boolean? = null,
    @SerializedName("message_preview") val messagePreview: Boolean? = null
)
