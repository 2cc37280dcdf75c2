package co.lorbemex.android.modulemanager.common.chat

/**
 * Interface to fetch chat access token
 *
 */
interface ChatAccessTokenFetcher {
    /**
     * Fetches the chat access token for given task
     *
     * @param taskId Id of the task
     * @param onSuccess callback which is called on successful fetch
     * @param onFailure callback which is called if fetch request fails
     */
    fun fetch(
        taskId: String,
        onSuccess: (String) -> Unit,
        onFailure: () -> Unit
    )
}
