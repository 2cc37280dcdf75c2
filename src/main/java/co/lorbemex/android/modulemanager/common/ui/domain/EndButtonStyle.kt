/*
 * Holds end-button visibility, which defaults to true rather than null, plus an optional font.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class EndButtonStyle(
    var visible: Boolean? = true,
    var font: FontStyle? = null
)
