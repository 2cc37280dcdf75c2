/*
 * Data part of a form-complete event: status, timestamp string, smart action id and optional error
 * details, all nullable and keyed by SerializedName.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.libs.uson.SerializedName

data class FormCompleteEventData(
    @SerializedName("status") val status: String? = null,
    @SerializedName("timestamp") val timestamp: String? = null,
    @SerializedName("smart_action_id") val smartActionId: Int? = null,
    @SerializedName("details") val details: FormCompleteEventDetails? = null
)
