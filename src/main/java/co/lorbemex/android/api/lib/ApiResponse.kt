package co.lorbemex.android.api.lib

/**
 * A response of the SDK's API. Below 400 [body] holds the parsed object; from 400 up [message]
 * holds the server's `message` and [body] is null.
 */
class ApiResponse<T>(
    @JvmField val statusCode: Int,
    @JvmField val rawBody: String?,
    data: Any?,
    @JvmField val headers: HttpHeaders?
) {
    @Suppress("UNCHECKED_CAST")
    @JvmField
    val body: T? = if (statusCode < 400) data as T? else null

    @JvmField
    val message: String? = if (statusCode >= 400) data as? String else null

    override fun toString(): String = "ApiResponse($statusCode, $rawBody)"
}
