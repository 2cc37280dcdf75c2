/*
 * Holds the three nullable string fields of an auth token response, filled from the matching JSON
 * keys through the uson SerializedName mapping. The class exposes them only through read-only
 * getters, so any key missing from the payload reads back as null.
 */
package co.lorbemex.android.clean.data.auth

import co.lorbemex.android.commons.libs.uson.SerializedName

public class AuthTokenResponse {

    @SerializedName("auth_token")
    private var authToken: String? = null

    @SerializedName("log_proxy_auth_token")
    private var logProxyAuthToken: String? = null

    @SerializedName("log_proxy_url")
    private var logProxyUrl: String? = null

    public fun getAuthToken(): String? {
        return this.authToken
    }

    public fun getLogProxyAuthToken(): String? {
        return this.logProxyAuthToken
    }

    public fun getLogProxyUrl(): String? {
        return this.logProxyUrl
    }
}
