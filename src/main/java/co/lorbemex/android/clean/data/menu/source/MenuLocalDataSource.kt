/*
 * Caches the menus of each direct access key in private SharedPreferences, together with the
 * language they were loaded in and the menu the user selected for that key. onMenuLoaded writes
 * the language and the serialized menus side by side. loadMenu returns them only when the stored
 * language matches the one asked for, and onMenuCleared removes both. Keys are a prefix plus the
 * menu id, with null mapped to an empty string. getInstance shares one weakly held instance built
 * on the application context.
 */
package co.lorbemex.android.clean.data.menu.source

import android.content.Context
import android.content.SharedPreferences
import co.lorbemex.android.clean.data.menu.MenuDataSource
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.entity.menu.MenuRoot
import co.lorbemex.android.commons.libs.uson.Serializer
import co.lorbemex.android.commons.libs.uson.Uson
import java.lang.ref.WeakReference

/**
 * Keeps the menus of each direct access key, with the language they were loaded in, and the
 * selected menu, in [SharedPreferences].
 */
public open class MenuLocalDataSource(context: Context, private val serializer: Serializer) : MenuDataSource {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Reports the cached menus of [menuId] when they were saved in [defaultLanguageIso].
     */
    final override fun loadMenu(menuId: String?, defaultLanguageIso: String?, callback: LoadDataCallback<MenuRoot>?) {
        val key = menuKey(menuId)
        // Stale entries are refused by language. Menus saved with "en" and asked for with "fr"
        // report no data, and a null language never matches.
        if (defaultLanguageIso == null || preferences.getString(LANG_KEY_PREFIX + key, null) != defaultLanguageIso) {
            callback?.onDataNotAvailable()
            return
        }
        // The menus are read only after the language check passes; if the serializer yields no
        // array, the entry counts as missing.
        val menus = serializer.deserialize(preferences.getString(MENUS_KEY_PREFIX + key, null), Array<Menu>::class.java)
        if (menus != null) {
            callback?.onDataLoaded(MenuRoot(menus))
        } else {
            callback?.onDataNotAvailable()
        }
    }

    final override fun onMenuLoaded(menuId: String?, menu: MenuRoot?, chosenLanguage: String?) {
        // A null menu leaves the stored entry untouched.
        menu ?: return
        val key = menuKey(menuId)
        // Language and menus go into one editor, so both change in the same apply. A null
        // chosenLanguage removes the language key, after which loadMenu cannot match that entry.
        preferences.edit()
            .putString(LANG_KEY_PREFIX + key, chosenLanguage)
            .putString(MENUS_KEY_PREFIX + key, serializer.serialize(menu.menus, Array<Menu>::class.java))
            .apply()
    }

    /**
     * Nothing is cached for a failed load.
     */
    final override fun onMenuError(code: Int, description: String?) {
    }

    final override fun onMenuCleared(menuId: String?) {
        val key = menuKey(menuId)
        preferences.edit().remove(LANG_KEY_PREFIX + key).remove(MENUS_KEY_PREFIX + key).apply()
    }

    final override fun getMenuCount(menuId: String?): Int {
        // Counts the stored menus whatever language they were saved in, and gives 0 when the
        // serializer yields no array.
        val menus = serializer.deserialize(preferences.getString(MENUS_KEY_PREFIX + menuKey(menuId), null), Array<Menu>::class.java)
        return menus?.size ?: 0
    }

    /**
     * Gives NO_MENU_ID, which is Int.MIN_VALUE, when no selection was saved for this key.
     */
    public fun getSelectedMenuId(menuId: String?): Int =
        preferences.getInt(SELECTED_MENU_KEY_PREFIX + menuKey(menuId), NO_MENU_ID)

    public fun saveSelectedMenuId(menuId: String?, selectedMenuId: Int) {
        preferences.edit().putInt(SELECTED_MENU_KEY_PREFIX + menuKey(menuId), selectedMenuId).apply()
    }

    /**
     * For menu id "42" the keys are "lang:42", "menus:42" and "selected_menu:42"; null and an
     * empty id share the same keys.
     */
    private fun menuKey(menuId: String?): String = menuId ?: ""

    public companion object {
        public const val NO_MENU_ID: Int = Int.MIN_VALUE

        private const val PREF_NAME = "co.lorbemex.android.data.menu"
        private const val LANG_KEY_PREFIX = "lang:"
        private const val MENUS_KEY_PREFIX = "menus:"
        private const val SELECTED_MENU_KEY_PREFIX = "selected_menu:"

        @JvmField
        public var instanceRef: WeakReference<MenuLocalDataSource>? = null

        @JvmStatic
        @Synchronized
        public fun getInstance(context: Context, serializer: Uson): MenuLocalDataSource {
            // A live instance is returned as is, and the context and serializer passed now are
            // ignored. A new instance uses the application context, so it keeps no shorter-lived
            // context.
            instanceRef?.get()?.let { return it }
            return MenuLocalDataSource(context.applicationContext, serializer).also { instanceRef = WeakReference(it) }
        }
    }
}
