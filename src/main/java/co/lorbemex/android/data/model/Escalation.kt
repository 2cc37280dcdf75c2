package co.lorbemex.android.data.model

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * An escalation of a call (GET calls/{call_id}/escalations); status "deflected" ends the wait.
 */
class Escalation {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("status")
    var status: String? = null
}
