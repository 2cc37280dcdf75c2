package co.lorbemex.android.api.lib

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Every field is nullable and stays null when its key is absent. deviceId replaces the
 * "<device_id>" placeholder in requests to the endpoint.
 */
internal class AuthTokenPayload {
    /**
     * Company ID
     */
    @field:SerializedName("company_id")
    var companyId: Int? = null
        private set

    /**
     * Company Name
     */
    @field:SerializedName("company_name")
    var companyName: String? = null
        private set

    /**
     * End User Device ID associated with this auth token
     */
    @field:SerializedName("device_id")
    var deviceId: Int? = null
        private set

    /**
     * End User ID
     */
    @field:SerializedName("end_user_id")
    var endUserId: Int? = null
        private set

    /**
     * Expiration time
     */
    @field:SerializedName("exp")
    var expireTime: Int? = null
        private set

    /**
     * Company Subdomain
     */
    @field:SerializedName("subdomain")
    var subdomain: String? = null
        private set
}
