/*
 * A response callback that discards the request and response it gets.
 */
package co.lorbemex.android.api.lib

class EnqueueResponseIgnorer : (HttpRequest, ApiResponse<*>) -> Unit {
    override fun invoke(request: HttpRequest, response: ApiResponse<*>) {
    }
}
