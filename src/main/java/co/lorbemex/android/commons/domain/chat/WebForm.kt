/*
 * Describes a web form offered in chat. status, isCompleted and signature are declared in the
 * class body, so the generated equals, hashCode, toString and copy ignore them.
 */
package co.lorbemex.android.commons.domain.chat

import co.lorbemex.android.commons.libs.uson.SerializedName
import java.io.Serializable

data class WebForm(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("subtitle")
    val subtitle: String? = null,
    @SerializedName("image")
    val image: String? = null,
    @SerializedName("external_form_id")
    val externalFormId: String? = null,
    @SerializedName("smart_action_id")
    val smartActionId: Int? = null
) : Serializable {
    var status: String = ""
    var isCompleted: Boolean = false
    var signature: String? = null
}
