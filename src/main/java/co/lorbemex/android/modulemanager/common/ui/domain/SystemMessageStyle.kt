/*
 * Bundles system message background colour, corner radius, border, font and button styles; each is
 * optional and null by default.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class SystemMessageStyle(
    var backgroundColor: String? = null,
    var cornerRadius: String? = null,
    var border: BorderStyle? = null,
    var font: FontStyle? = null,
    var buttonStyle: ButtonStyle? = null
)
