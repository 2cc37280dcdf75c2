package co.lorbemex.android.api.constant

/**
 * HTTP methods the SDK sends, with their request-line names.
 */
enum class HttpMethod(val value: String) {
    Get("GET"),
    Post("POST"),
    Put("PUT"),
    Patch("PATCH")
}
