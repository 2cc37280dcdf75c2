/*
 * Reads a message and an error code from a response; the setters are private, so callers can only
 * read.
 */
package co.lorbemex.android.api.response

import co.lorbemex.android.commons.libs.uson.SerializedName

class MessageResponse {
    @SerializedName("message")
    var message: String? = null
        private set

    @SerializedName("error_code")
    var errorCode: String? = null
        private set
}
