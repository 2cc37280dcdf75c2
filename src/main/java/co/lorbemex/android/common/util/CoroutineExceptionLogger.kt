/*
 * A coroutine exception handler that logs only the failure's localized message, registered under
 * whatever handler key the caller passes in.
 */
package co.lorbemex.android.common.util

import co.lorbemex.android.libs.logger.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CoroutineExceptionLogger(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.e("Coroutine failed ${exception.localizedMessage}")
    }
}
