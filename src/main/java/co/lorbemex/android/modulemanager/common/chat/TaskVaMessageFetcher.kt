package co.lorbemex.android.modulemanager.common.chat

/**
 * Interface to fetch task virtual agent message
 *
 */
interface TaskVaMessageFetcher {
    /**
     * Fetches the task virtual agent message for given task
     *
     * @param taskId Id of the task
     * @param onSuccess callback which is called on successful fetch
     * @param onFailure callback which is called if fetch request fails
     */
    fun fetch(
        taskId: Int,
        onSuccess: (String) -> Unit,
        onFailure: () -> Unit
    )
}
