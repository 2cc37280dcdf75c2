/*
 * Carries a chat check-in reply read from JSON; of its three fields, only check_in_status is
 * readable outside the class.
 */
package co.lorbemex.android.data.model

import co.lorbemex.android.commons.libs.uson.SerializedName

data class CheckInResponse(
    @SerializedName("chat_id")
    private val chatId: Int = 0,

    @SerializedName("check_in_status")
    val checkInStatus: String? = null,

    @SerializedName("check_in_at")
    private val checkInAt: String? = null
)
