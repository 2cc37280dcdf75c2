/*
 * Builds a coroutine dispatcher backed by one named daemon thread that raises its own priority
 * before running work; failures of the priority call are logged, not thrown.
 */
package com.twilio.util

import android.os.Process
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

internal fun newSingleThreadCoroutineContext(name: String): CoroutineDispatcher {
    val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(Runnable {
            // Set inside the new thread because Process.setThreadPriority(int) applies to the
            // calling thread.
            setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE)
            runnable.run()
        }, name).apply {
            isDaemon = true
        }
    }
    return executor.asCoroutineDispatcher()
}

private fun setThreadPriority(priority: Int) {
    try {
        Process.setThreadPriority(priority)
    } catch (e: Throwable) {
        TwilioLogger.getLogger("setThreadPriority")
            .w("Exception in Process.setThreadPriority($priority)", e)
    }
}
