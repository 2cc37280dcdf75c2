package co.lorbemex.android.api.lib

/**
 * A failed API call: the HTTP status (0 when no response came) and the server's or the
 * exception's message.
 */
data class UjetError(val statusCode: Int, val message: String?, val throwable: Throwable? = null)
