package co.lorbemex.android.clean.entity.enduser

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * The signed-in end user, as the host app's signed payload and the auth token describe them.
 */
class EndUser(
    @SerializedName("identifier") val identifier: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("inbox_id") val inboxId: String? = null
) {
    /**
     * An end user known by the id the auth token gives them.
     */
    constructor(id: Int, name: String?, email: String?, phone: String?, inboxId: String?) :
        this(id.toString(), name, email, phone, inboxId)
}
