/*
 * Wraps one optional font style for text, which stays null until set.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class TextStyle(
    var font: FontStyle? = null
)
