/*
 * Holds optional style values for consumer message bubbles, with colour and corner radius kept as
 * unparsed strings.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class ConsumerMessageStyle(
    var backgroundColor: String? = null,
    var cornerRadius: String? = null,
    var border: BorderStyle? = null,
    var font: FontStyle? = null,
    var icon: IconStyle? = null
) {
    enum class Position(val value: String) {
        RIGHT("Right")
    }
}
