/*
 * Optional agent message styling; every field defaults to null, and each Position entry maps to a
 * string value.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class AgentMessageStyle(
    var backgroundColor: String? = null,
    var cornerRadius: String? = null,
    var border: BorderStyle? = null,
    var font: FontStyle? = null,
    var icon: IconStyle? = null
) {
    enum class Position(val value: String) {
        DEFAULT("Default"),
        LEFT("Left")
    }
}
