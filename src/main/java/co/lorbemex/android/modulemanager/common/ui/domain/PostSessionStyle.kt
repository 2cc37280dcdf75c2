/*
 * Pairs an optional background colour string with an optional nested border style.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class PostSessionStyle(
    var backgroundColor: String? = null,
    var border: BorderStyle? = null
)
