package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Body that reports a modal was shown, with its type defaulting to "check_in".
 */
internal data class CheckInModalShownRequest(
    @SerializedName("modal_type")
    val modalType: String = "check_in"
)
