package co.lorbemex.android.commons.extensions

import java.util.Timer
import java.util.TimerTask

/**
 * Executes the given [action] immediately and then with **fixed rate of [intervalInMs]** on another thread [TimerTask].
 * The execution stops when the cumulative elapsed time is **greater than or equal to [timeoutInMs]**
 * or when [TimerTask.cancel] is called.
 */
fun Any.fixedRateTimer(
    intervalInMs: Long,
    timeoutInMs: Long,
    action: TimerTask.() -> Unit,
    onTimeout: () -> Unit
): Timer = Timer(false)
    .apply {
        // Integer division drops the remainder, e.g. intervalInMs 300 and timeoutInMs 1000 give 3
        // runs (at 0, 300 and 600 ms) and onTimeout at 900 ms. An intervalInMs of 0 throws
        // ArithmeticException here.
        val repeat = (timeoutInMs / intervalInMs)
        var i = 0
        scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Post-increment, so the first run at delay 0 counts as run number 0.
                if (i++ >= repeat) {
                    onTimeout()
                    cancel()
                    this@apply.cancel()
                } else {
                    action()
                }
            }
        }, 0, intervalInMs)
    }

/**
 * Calls [block] with the given [first] and [second] objects as parameters, if none of them are null.
 */
inline fun <A : Any, B : Any, R> Any.let(
    first: A?,
    second: B?,
    block: (A, B) -> R
): R? {
    // Null is also returned when block itself returns null for a nullable R.
    return if (first != null && second != null) block(first, second) else null
}

/**
 * Returns [valueIfTrue] if the [condition] is true.
 * Returns [valueIfFalse] otherwise.
 */
fun <T> Any.getValueOrDefault(
    condition: Boolean,
    valueIfTrue: T,
    valueIfFalse: T
) = if (condition) valueIfTrue else valueIfFalse
