/*
 * Holds a chat identity and token read from JSON; both getters return null when the value is
 * absent.
 */
package co.lorbemex.android.api.response

import co.lorbemex.android.commons.libs.uson.SerializedName

class ChatToken {
    @SerializedName("identity")
    private var identity: String? = null

    @SerializedName("token")
    private var token: String? = null

    fun getIdentity() = identity

    fun getToken() = token
}
