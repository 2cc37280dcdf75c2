package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resume

/**
 * Creates a coroutine from this function with the given [receiver] and starts it.
 *
 * @param[completion] Continuation for receiving [Result] of computation.
 */
public fun <R> (suspend R.() -> Any?).startCoroutine(receiver: R, completion: Continuation<Any?>) {
    // The coroutine is created without interception, then wrapped with its context's interceptor.
    // So the first resume goes through the dispatcher.
    createCoroutineUnintercepted(receiver, completion).intercepted().resume(Unit)
}
