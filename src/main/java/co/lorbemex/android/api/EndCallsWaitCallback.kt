package co.lorbemex.android.api

import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.data.model.Call

/**
 * Waits for [count] call updates. When all are done, [createCallTaskCallback] gets the updated
 * calls, or a failure if any update failed.
 */
internal class EndCallsWaitCallback(
    private val createCallTaskCallback: CreateCallTaskCallback,
    private val count: Int
) {
    private val updatedCalls = ArrayList<Call>()
    private var finished = 0
    private var failed = false

    /**
     * The callback of one update; give each update its own call of this.
     */
    fun taskCallback(): TaskCallback<Call> = object : TaskCallback<Call> {
        override fun onTaskSuccess(result: Call) {
            updatedCalls.add(result)
            onUpdateFinished()
        }

        override fun onTaskFailure() {
            failed = true
            onUpdateFinished()
        }
    }

    private fun onUpdateFinished() {
        finished++
        if (finished < count) {
            return
        }
        if (failed) {
            createCallTaskCallback.onTaskFailure()
        } else {
            createCallTaskCallback.onTaskSuccess(updatedCalls.toTypedArray())
        }
    }
}
