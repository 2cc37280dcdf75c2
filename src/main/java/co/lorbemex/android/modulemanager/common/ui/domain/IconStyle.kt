/*
 * Holds mutable icon settings; an icon counts as visible unless visible is set false, and icon,
 * size and position stay null until given.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class IconStyle(
    var visible: Boolean = true,
    var icon: String? = null,
    var size: Int? = null,
    var position: String? = null
)
