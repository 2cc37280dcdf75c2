package co.lorbemex.android.data.constant

/**
 * `deflection_type` of an email channel.
 */
enum class EmailDeflectionType(val value: String) {
    AFTER_HOURS("after_hours")
}
