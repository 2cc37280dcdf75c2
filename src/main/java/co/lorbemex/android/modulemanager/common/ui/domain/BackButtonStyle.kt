/*
 * Back button style: visible defaults to true, and image defaults to null.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class BackButtonStyle(
    var visible: Boolean? = true,
    var image: String? = null
)
