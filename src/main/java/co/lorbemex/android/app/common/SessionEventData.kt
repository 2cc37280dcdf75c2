package co.lorbemex.android.app.common

/**
 * What the host app is told about a chat or call session when it is created or ends.
 */
data class SessionEventData(
    val menuData: MenuData,
    val type: String,
    val sessionId: String,
    val endUserIdentifier: String?,
    val agentId: Int,
    val virtualAgentId: Int,
    val agentName: String?,
    val endReason: String?,
    val duration: String?,
    val sessionData: Map<String, Any?>?
)
