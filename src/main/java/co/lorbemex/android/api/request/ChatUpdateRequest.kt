/*
 * Wraps a status and a post-session transfer status in a nested "chat" object. The no-argument
 * constructor still creates that object, with both values set to null.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Class used to update chat status.
 */
class ChatUpdateRequest {

    constructor() {
        chat = Chat(null, null)
    }

    constructor(status: String?, postSessionTransferStatus: String?) {
        chat = Chat(status, postSessionTransferStatus)
    }

    @SerializedName("chat")
    private val chat: Chat?

    class Chat internal constructor(@field:SerializedName("status") private val status: String?,
                                    @field:SerializedName("post_session_transfer_status") private val postSessionTransferStatus: String?)
}
