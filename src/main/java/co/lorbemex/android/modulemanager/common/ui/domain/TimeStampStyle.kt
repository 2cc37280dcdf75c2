/*
 * Wraps one optional font style for timestamps, null until one is given.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class TimeStampStyle(
    var font: FontStyle? = null
)
