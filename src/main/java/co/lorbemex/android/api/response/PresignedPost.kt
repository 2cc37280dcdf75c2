/*
 * Holds an upload URL and its form fields; getFields returns the stored map itself, not a copy.
 */
package co.lorbemex.android.api.response

import co.lorbemex.android.commons.libs.uson.SerializedName
import java.util.HashMap

class PresignedPost {
    @SerializedName("url")
    private var url: String? = null

    @SerializedName("fields")
    private var fields: HashMap<String, String>? = null

    fun getUrl() = url

    fun getFields() = fields
}
