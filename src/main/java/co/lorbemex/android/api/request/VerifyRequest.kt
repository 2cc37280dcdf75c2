package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Reports a successful end-user verification (POST {commType}/{commId}/verification); the smart
 * action id is null when no agent requested it.
 */
class VerifyRequest(
    @SerializedName("smart_action_id")
    private val smartActionId: Int?
) {
    @SerializedName("verified")
    private val verified: Boolean = true
}
