package co.lorbemex.android.app.common

/**
 * The menu a session or an email belongs to, as reported in events to the host app.
 */
data class MenuData(
    val id: String,
    val name: String?,
    val path: String?,
    val key: String?
)
