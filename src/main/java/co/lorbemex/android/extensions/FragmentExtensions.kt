/*
 * Adds a menu to the fragment's host activity through a MenuProvider that is tied to the
 * fragment's view lifecycle. Each time the menu is built, the provider clears it, inflates the
 * given resource and restyles the exit item's title with the configured typeface. It then hands
 * the first item to menuItemCallback. Selections are passed to itemSelectedCallback as item ids.
 */
package co.lorbemex.android.extensions

import android.text.SpannableString
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.annotation.MenuRes
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import co.lorbemex.android.R
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.entrypoints.configuration.Configuration
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.util.StyleUtil

/**
 * Register menu item to the app.
 *
 * @param menuResId R.menu.id
 * @param menuItemCallback callback receiving the first menu item
 * @param itemSelectedCallback callback menu item selected events
 */
fun Fragment.registerNavigationBarMenu(
    @MenuRes menuResId: Int,
    menuItemCallback: (MenuItem) -> Unit,
    itemSelectedCallback: (Int) -> Boolean,
) {
    // With no attached activity, nothing is registered and the call returns quietly.
    val activity = activity ?: return
    val onCreateMenuCallback: ((Menu) -> Unit)? = null
    val menuProvider: MenuProvider = object : MenuProvider {
        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            // Every id is forwarded, and the Boolean returned tells the host whether the selection
            // was handled.
            return when (menuItem.itemId) {
                else -> itemSelectedCallback(menuItem.itemId)
            }
        }

        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            // Clearing first means each rebuild starts from an empty menu, so repeated calls do
            // not duplicate items.
            menu.clear()
            menuInflater.inflate(menuResId, menu)

            // Set custom typeface for the exit menu item
            val endChatMenuItem = menu.findItem(R.id.ujet_menu_item_exit)
            // The inflated resource may lack the exit item, and then styling is skipped.
            if (endChatMenuItem != null) {
                val ujetStyle = UjetStyle.getInstance(activity, EntryPointFactory.provideEntryPoint(Configuration::class.java))
                // If the style has no typeface, or the title is null or empty, the title is left
                // unchanged.
                ujetStyle.typeFace?.also { typeFace ->
                    if(!endChatMenuItem.title.isNullOrEmpty()) {
                        val menuItemName = SpannableString(endChatMenuItem.title)
                        // The span covers the whole title, from 0 to its length, with no flags.
                        menuItemName.setSpan(StyleUtil.CustomTypefaceSpan(typeFace), 0, menuItemName.length, 0)
                        endChatMenuItem.title = menuItemName
                    }
                }
            }

            onCreateMenuCallback?.invoke(menu)
            // An empty resource inflates no items, so the callback is skipped; otherwise only item
            // 0 is passed.
            if (menu.size() >= 1) {
                menu.getItem(0).run(menuItemCallback)
            }
        }
    }
    // viewLifecycleOwner requires the fragment's view to exist, and it unregisters the provider
    // when that view is destroyed.
    activity.addMenuProvider(menuProvider, viewLifecycleOwner)
}
