/*
 * Runs Runnables on the main thread: post runs them at once when already on it, while postDelayed
 * always queues them.
 */
package co.lorbemex.android.commons.util

import android.os.Handler
import android.os.Looper

object MainLooper {
    @JvmStatic
    fun post(r: Runnable) {
        val mainLooper = Looper.getMainLooper()
        if (Looper.myLooper() === mainLooper) {
            r.run()
            return
        }
        Handler(mainLooper).post(r)
    }

    @JvmStatic
    fun postDelayed(r: Runnable, delay: Long) {
        val mainLooper = Looper.getMainLooper()
        Handler(mainLooper).postDelayed(r, delay)
    }
}
