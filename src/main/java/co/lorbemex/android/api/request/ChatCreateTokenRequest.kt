package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Body of a chat token creation request, holding a device id and a provider type.
 */
internal class ChatCreateTokenRequest(
    @field:SerializedName("device_id") private var deviceId: Int,
    @field:SerializedName("provider_type") private val providerType: String
)
