/*
 * Sends a text message, optionally tied to a smart action id that may be null.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

class SendTextRequest(
    @SerializedName("text")
    private var text: String,
    @SerializedName(value = "smart_action_id")
    private var smartActionId: Int?
)
