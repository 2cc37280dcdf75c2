package co.lorbemex.android.common.util

/**
 * Checks of JSON Web Tokens.
 */
object JwtUtil {

    /**
     * @return `true` when [token] has the three dot-separated parts of a JWT
     * (header.payload.signature) and a header and payload.
     */
    @JvmStatic
    fun isValid(token: String?): Boolean {
        val parts = token?.split('.') ?: return false
        return parts.size == 3 && parts[0].isNotEmpty() && parts[1].isNotEmpty()
    }
}
