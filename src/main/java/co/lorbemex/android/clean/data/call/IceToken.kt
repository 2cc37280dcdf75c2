package co.lorbemex.android.clean.data.call

import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.commons.libs.uson.Uson

/**
 * A network traversal (TURN) token of a call transport: the ICE servers and the credentials to
 * use them for a while ([ttl] seconds).
 */
class IceToken {

    @SerializedName("username")
    val username: String? = null

    @SerializedName("password")
    val password: String? = null

    @SerializedName("ttl")
    val ttl: String? = null

    @SerializedName("ice_servers")
    val iceServers: List<IceServer>? = null

    class IceServer {
        @SerializedName("url")
        val url: String? = null

        @SerializedName("urls")
        val urls: String? = null

        @SerializedName("username")
        val username: String? = null

        @SerializedName("credential")
        val credential: String? = null
    }

    /**
     * @return the token as JSON, with the same keys the server sent.
     */
    fun toJson(): String = Uson.getInstance().serialize(this, IceToken::class.java)
}
