package co.lorbemex.android.api.lib

/**
 * Response headers, looked up without regard to case.
 */
class HttpHeaders(fields: Map<String?, List<String>>) {
    private val values: Map<String, List<String>> =
        fields.entries.filter { it.key != null }.associate { it.key!!.lowercase() to it.value }

    /** The first value of [name], or null. */
    operator fun get(name: String): String? = values[name.lowercase()]?.firstOrNull()

    /** Every value of [name], or null. */
    fun getAll(name: String): List<String>? = values[name.lowercase()]
}
