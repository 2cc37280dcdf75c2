/*
 * Wraps one in-session status string as the JSON "status" field.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

class InSessionStatusRequest(
    @SerializedName("status")
    private var status: String
)
