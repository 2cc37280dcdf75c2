/*
 * Holds optional styling for a chat input field, nested inside the input bar style, where unset
 * values stay null.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class ChatInputFieldStyle(
    var cornerRadius: String? = null,
    var cursorColor: String? = null,
    var placeholderText: String? = null,
    var font: FontStyle? = null,
    var border: BorderStyle? = null,
)
