/*
 * Closes a coroutine context when it is closeable, as executor-backed dispatchers are, and
 * otherwise only logs at debug level.
 */
package com.twilio.util

import kotlinx.coroutines.CloseableCoroutineDispatcher
import java.io.Closeable
import kotlin.coroutines.CoroutineContext

private val logger = TwilioLogger.getLogger("CoroutineContext")

fun CoroutineContext.shutdown() {
    when (this) {
        is Closeable ->
            close()
        is CloseableCoroutineDispatcher ->
            close()
        else ->
            logger.d("coroutine context [$this] is not closeable")
    }
}
