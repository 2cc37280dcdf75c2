package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Body of a cobrowse creation request, built from from, code and nonce. equals and hashCode both
 * use all three values, so requests with the same values are equal and hash alike. hashCode
 * combines the values by multiplying by 31 at each step, and toString prints all three.
 */
internal class CobrowseCreateRequest(
    @SerializedName("from")
    private val from: String,
    @SerializedName("code")
    private val code: String,
    @SerializedName("nonce")
    private val nonce: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CobrowseCreateRequest) return false

        if (from != other.from) return false
        if (code != other.code) return false
        if (nonce != other.nonce) return false

        return true
    }

    override fun hashCode(): Int {
        var result = from.hashCode()
        result = 31 * result + code.hashCode()
        result = 31 * result + nonce.hashCode()
        return result
    }

    override fun toString(): String {
        return "CobrowseCreateRequest(from=$from, code=$code, nonce=$nonce)"
    }
}
