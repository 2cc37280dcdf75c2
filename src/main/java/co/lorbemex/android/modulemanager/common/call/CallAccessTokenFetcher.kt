/*
 * Callback contract: fetch takes a task id and reports a string result or a failure.
 */
package co.lorbemex.android.modulemanager.common.call

interface CallAccessTokenFetcher {
    fun fetch(
        taskId: String,
        onSuccess: (String) -> Unit,
        onFailure: () -> Unit
    )
}
