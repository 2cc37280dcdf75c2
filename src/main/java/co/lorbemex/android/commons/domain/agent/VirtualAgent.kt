/*
 * An Agent that also carries a status string, which is empty unless the second constructor is
 * given one.
 */
package co.lorbemex.android.commons.domain.agent

import co.lorbemex.android.commons.libs.uson.SerializedName

class VirtualAgent : Agent {

    @SerializedName("status")
    var status: String = ""

    constructor()

    constructor(id: Int, name: String, avatarUrl: String, status: String = "")
            : super(id, name, avatarUrl) {
        this.status = status
    }
}
