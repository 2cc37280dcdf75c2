package co.lorbemex.android.api.response

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * The message and the error code are each nullable, so check both before use.
 */
class MessageResponse {
    @SerializedName("message")
    private var message: String? = null

    @SerializedName("error_code")
    private var errorCode: String? = null

    fun getMessage() = message

    fun getErrorCode() = errorCode
}
