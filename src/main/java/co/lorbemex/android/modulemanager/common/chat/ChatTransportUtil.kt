/*
 * Wraps a TaskVaMessageFetcher so callers get only the response's "content" field, and every
 * failure arrives as an error string.
 */
package co.lorbemex.android.modulemanager.common.chat

import org.json.JSONObject

object ChatTransportUtil {
    fun handleTaskVaMessage(
        fetcher: TaskVaMessageFetcher,
        taskId: Int,
        onSuccess: (String) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Fetch errors are reported through onFailure.
        fetcher.fetch(taskId, { response: String ->
            try {
                // Invalid JSON or a missing "content" key throws, and onFailure then receives the
                // stack trace text.
                onSuccess(
                    JSONObject(response).getString("content")
                )
            } catch (e: Exception) {
                onFailure(e.stackTraceToString())
            }
        }) { onFailure("Failed to fetch task VA message") }
    }
}
