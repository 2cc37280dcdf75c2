/*
 * Holds one optional image height, left null when no value is given.
 */
package co.lorbemex.android.modulemanager.common.ui.domain

data class ImageStyle(
    var height: Int? = null
)
