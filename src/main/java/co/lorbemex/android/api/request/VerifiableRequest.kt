package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Whether the end user can be verified on this device (PATCH calls/{callId}).
 */
class VerifiableRequest(
    @SerializedName("verifiable")
    private val verifiable: Boolean
)
