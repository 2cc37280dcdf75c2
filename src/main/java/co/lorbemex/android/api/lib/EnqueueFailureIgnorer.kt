/*
 * A failure callback that does nothing with the request or error.
 */
package co.lorbemex.android.api.lib

class EnqueueFailureIgnorer : (HttpRequest, Throwable) -> Unit {
    override fun invoke(request: HttpRequest, e: Throwable) {
    }
}
