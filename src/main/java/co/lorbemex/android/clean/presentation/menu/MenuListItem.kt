package co.lorbemex.android.clean.presentation.menu

/**
 * A row of the menu picker.
 */
class MenuListItem(val name: String)
