package co.lorbemex.android.commons.domain.agent

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * An agent as sent in chat message payloads. [displayName] is the name shown next to its messages.
 */
open class Agent {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String? = null

    val displayName: String?
        get() = name

    @SerializedName("avatar_url")
    var avatarUrl: String? = null

    constructor()

    constructor(id: Int, displayName: String?, avatarUrl: String?) {
        this.id = id
        this.name = displayName
        this.avatarUrl = avatarUrl
    }
}
