/*
 * Keeps one process-wide set of executors: one that posts to the main looper, a fixed pool of
 * three threads for network requests and a cached pool for other work, created lazily on the first
 * getInstance call.
 */
package co.lorbemex.android.clean.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Executors shared by the SDK: the main thread, a pool for network requests and a pool for other
 * background work.
 */
class AppExecutors private constructor(
    val mainThread: Executor,
    val networkIO: ExecutorService,
    val executors: ExecutorService
) {

    private class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            // Posting queues the command even when called on the main thread, so it never runs
            // inline.
            handler.post(command)
        }
    }

    companion object {
        private const val NETWORK_THREAD_COUNT = 3

        @Volatile
        private var instance: AppExecutors? = null

        @JvmStatic
        fun getInstance(): AppExecutors {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from both creating one.
            return instance ?: synchronized(this) {
                instance ?: AppExecutors(
                    MainThreadExecutor(),
                    Executors.newFixedThreadPool(NETWORK_THREAD_COUNT),
                    Executors.newCachedThreadPool()
                ).also { instance = it }
            }
        }
    }
}
