/*
 * Holds an optional font color reference, style, family and integer size, all null by default.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class FontStyle(
    var colorReference: String? = null,
    var style: String? = null,
    var family: String? = null,
    var size: Int? = null
) {

    /**
     * The style property is a plain String, not typed as this enum.
     */
    enum class Style(val  value: String) {
        NORMAL(""),
        BOLD("bold"),
        ITALIC("italic")
    }

}
