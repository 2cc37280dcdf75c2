/*
 * Error details of a form-complete event: code and message, both nullable, keyed by
 * SerializedName.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.libs.uson.SerializedName

data class FormCompleteEventDetails(
    @SerializedName("error_code") val errorCode: String? = null,
    @SerializedName("message") val message: String? = null
)
