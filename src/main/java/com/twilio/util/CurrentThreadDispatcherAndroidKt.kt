package com.twilio.util

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * Dispatcher bound to the current thread's [Looper], or [Dispatchers.Unconfined] when the thread has none.
 */
internal fun currentThreadDispatcher(): CoroutineDispatcher {
    // Without a Looper, Unconfined runs continuations on whichever thread resumes them, not
    // necessarily this one.
    return Looper.myLooper()?.let {
        Handler(it).asCoroutineDispatcher()
    } ?: Dispatchers.Unconfined
}
