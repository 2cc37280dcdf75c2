/*
 * Collects the parts of an outgoing HTTP request in a Builder and turns them into an HttpRequest.
 * Calling build() runs buildUrl first, then copies onto the new request only the fields that were
 * set. buildUrl fills each "{key}" placeholder in url and urlPath with its encoded path parameter,
 * joins the two, and appends an encoded query string. Every add or set method returns the same
 * builder, so calls can be chained in any order before build().
 */
package co.lorbemex.android.api.lib

import android.net.Uri
import co.lorbemex.android.api.constant.HttpMethod
import java.io.File

/**
 * HttpRequest is intermediate between request data and HttpConnections.
 */
class HttpRequest private constructor(
    var url: String,
    val method: HttpMethod
) {
    /**
     * These stay null, or 0 for retryCount, unless the builder had a value for them.
     */
    var headers: HashMap<String, String>? = null
    var body: String? = null
    var multipartContents: List<MultipartContent>? = null
    var retryCount: Int = 0
    var file: File? = null

    override fun toString(): String {
        return "[$method] $url"
    }

    /**
     * url and urlPath are joined in that order, so the final address is url followed by urlPath.
     */
    @Suppress("LeakingThis")
    class Builder(var url: String?, var urlPath: String?, val method: HttpMethod) {
        var pathParams: HashMap<String, Any>? = null
        var queryParams: HashMap<String, Any?>? = null
        var headers: HashMap<String, String>? = null
        var body: String? = null
        var multipartContents: MutableList<MultipartContent>? = null
        var retryCount: Int = 0
        var file: File? = null

        /**
         * With only a url, there is no path and the method is Post.
         */
        constructor(url: String?) : this(url, null, HttpMethod.Post)

        fun build(): HttpRequest {
            val url = buildUrl()

            val request = HttpRequest(url, method)

            // toList() gives the request its own snapshot, so parts added to the builder later do
            // not reach a request that is already built.
            multipartContents?.let { request.multipartContents = it.toList() }

            body?.let { request.body = it }
            // The headers map is handed over as the same instance, not a copy, so later addHeader
            // calls on this builder also change the built request.
            headers?.let { request.headers = it }

            // A retry count of zero or below leaves the request at its default of 0.
            if (retryCount > 0) request.retryCount = retryCount

            file?.let { request.file = it }
            return request
        }

        private fun buildUrl(): String {
            // Replace "{key}" placeholders in the url and the path with the path parameters
            pathParams?.let { params ->
                for (entry in params.entries) {
                    val key = entry.key
                    val value = entry.value
                    // The braces are escaped so they match literally. For example, key "id" with
                    // value 5 turns "/users/{id}" into "/users/5". escapeReplacement keeps any "$"
                    // or "\" in the encoded value from being read as a group reference.
                    val pattern = "\\{%s\\}".format(key)
                    val replacement = Regex.escapeReplacement(Uri.encode(value.toString()))
                    // The replaced strings are written back into the builder, so a later build()
                    // finds the placeholders already filled.
                    url = url?.replace(pattern.toRegex(), replacement)
                    urlPath = urlPath?.replace(pattern.toRegex(), replacement)
                }
            }

            return StringBuilder().apply {
                append(url)
                urlPath?.let { append(it) }


                // Each key and value is passed through Uri.encode and the pairs are joined with
                // "&". For example, q="a b" becomes "?q=a%20b". Because the map is a HashMap, the
                // order of the pairs is not defined.
                queryParams?.let { params ->
                    val query = params.entries.map { "${Uri.encode(it.key)}=${Uri.encode(it.value.toString())}" }
                        .joinToString("&")
                    append("?$query")
                }
            }.toString()
        }

        /**
         * The map is created on first use, and a repeated key replaces the earlier value.
         */
        fun addQueryParam(key: String, value: Any?): Builder = apply {
            val params = queryParams ?: HashMap()
            params[key] = value
            queryParams = params
        }

        fun addHeader(key: String, value: String): Builder = apply {
            val headersTemp = headers ?: HashMap()
            headersTemp[key] = value
            headers = headersTemp
        }

        /**
         * This also sets the JSON Content-Type header, which replaces any earlier value stored
         * under that exact key.
         */
        fun setJsonBody(body: String?): Builder = apply {
            this.body = body
            addHeader("Content-Type", "application/json; charset=UTF-8")
        }

        /**
         * Parts are appended in the order given, after any added earlier.
         */
        fun addMultipartContents(vararg multipartContent: MultipartContent): Builder = apply {
            val multipartContentsTemp = multipartContents ?: ArrayList()
            multipartContentsTemp.addAll(multipartContent)
            multipartContents = multipartContentsTemp
        }

        fun setRetryCount(retryCount: Int): Builder = apply {
            this.retryCount = retryCount
        }

        /**
         * The directory a downloaded file is saved in.
         */
        fun setFile(file: File): Builder = apply {
            this.file = file
        }

        /**
         * This works like addQueryParam, but the value fills a "{key}" placeholder instead of a
         * query pair.
         */
        fun addPathParam(key: String, value: Any): Builder = apply {
            val params = pathParams ?: HashMap()
            params[key] = value
            pathParams = params
        }
    }
}
