/*
 * Holds the token string and its payload, mapped from JSON through SerializedName; ApiRunner sends
 * the string as a Bearer token and reads deviceId from the payload.
 */
package co.lorbemex.android.api.lib

import co.lorbemex.android.commons.libs.uson.SerializedName

internal class AuthToken {
    @field:SerializedName("authToken")
    var authToken = ""
        private set

    @field:SerializedName("payload")
    var payload: AuthTokenPayload? = null
        private set

    constructor() {}
    constructor(authToken: String, payload: AuthTokenPayload) {
        this.authToken = authToken
        this.payload = payload
    }
}
