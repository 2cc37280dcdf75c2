/*
 * Form-complete event model; each field is nullable, defaults to null and has a SerializedName
 * key.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.libs.uson.SerializedName

data class FormCompleteEvent(
    @SerializedName("type") val type: String? = null,
    @SerializedName("signature") val signature: String? = null,
    @SerializedName("data") val data: FormCompleteEventData? = null
)
