package co.lorbemex.android.clean.data.menu

import co.lorbemex.android.clean.data.menu.source.MenuLocalDataSource
import co.lorbemex.android.clean.data.menu.source.MenuRemoteDataSource
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.entity.menu.MenuRoot
import java.lang.ref.WeakReference

/**
 * The menus of each direct access key (`null` for the whole tree), kept in memory and in the
 * local storage for the language they were loaded in, and the menu the user selected.
 */
public class MenuRepositoryImpl(
    private val localDataSource: MenuLocalDataSource,
    private val remoteDataSource: MenuRemoteDataSource
) {

    private val cachedMenus = HashMap<String, Pair<String, Array<Menu>>>()

    /**
     * Answered with the menus and whether they came from the cache.
     */
    public interface MenusCallback {
        fun onMenusLoaded(menus: Array<Menu>, isCached: Boolean)

        fun onMenusNotAvailable()
    }

    /**
     * Delivers the cached menus when [useCache] is set and [forceUpdate] is not; otherwise loads
     * them from the server, falling back to the cache (if [useCache]) when the server gives none.
     */
    public fun getMenus(key: String?, language: String, forceUpdate: Boolean, useCache: Boolean, callback: MenusCallback) {
        if (useCache && !forceUpdate) {
            loadCached(key, language, object : MenusCallback {
                override fun onMenusLoaded(menus: Array<Menu>, isCached: Boolean) = callback.onMenusLoaded(menus, true)

                override fun onMenusNotAvailable() = loadRemote(key, language, false, callback)
            })
        } else {
            loadRemote(key, language, useCache, callback)
        }
    }

    public fun getSelectedMenuId(key: String?): Int = localDataSource.getSelectedMenuId(key)

    public fun saveSelectedMenuId(key: String?, menuId: Int) {
        localDataSource.saveSelectedMenuId(key, menuId)
    }

    private fun loadCached(key: String?, language: String, callback: MenusCallback) {
        synchronized(cachedMenus) { cachedMenus[key ?: ""] }?.let { (cachedLanguage, menus) ->
            if (cachedLanguage == language) {
                callback.onMenusLoaded(menus, true)
                return
            }
        }
        localDataSource.loadMenu(key, language, object : LoadDataCallback<MenuRoot> {
            override fun onDataLoaded(data: MenuRoot) {
                synchronized(cachedMenus) { cachedMenus[key ?: ""] = Pair(language, data.menus) }
                callback.onMenusLoaded(data.menus, true)
            }

            override fun onDataNotAvailable() = callback.onMenusNotAvailable()
        })
    }

    private fun loadRemote(key: String?, language: String, cacheFallback: Boolean, callback: MenusCallback) {
        remoteDataSource.loadMenu(key, language, object : LoadDataCallback<MenuRoot> {
            override fun onDataLoaded(data: MenuRoot) {
                synchronized(cachedMenus) { cachedMenus[key ?: ""] = Pair(language, data.menus) }
                localDataSource.onMenuLoaded(key, data, language)
                callback.onMenusLoaded(data.menus, false)
            }

            override fun onDataNotAvailable() {
                if (cacheFallback) {
                    loadCached(key, language, callback)
                } else {
                    callback.onMenusNotAvailable()
                }
            }
        })
    }

    public companion object {
        @JvmField
        public var instanceRef: WeakReference<MenuRepositoryImpl>? = null

        @JvmStatic
        @Synchronized
        public fun getInstance(localDataSource: MenuLocalDataSource, remoteDataSource: MenuRemoteDataSource): MenuRepositoryImpl {
            instanceRef?.get()?.let { return it }
            return MenuRepositoryImpl(localDataSource, remoteDataSource).also { instanceRef = WeakReference(it) }
        }

        /**
         * Finds the menu with [menuId] anywhere in the tree of [menus].
         */
        @JvmStatic
        public fun findMenu(menus: Array<Menu>, menuId: Int): Menu? = findPath(menus, menuId)?.lastOrNull()

        /**
         * The menus from a root of [menus] down to the menu with [menuId], or `null`.
         */
        @JvmStatic
        public fun findPath(menus: Array<Menu>, menuId: Int): List<Menu>? {
            for (menu in menus) {
                if (menu.id == menuId) {
                    return listOf(menu)
                }
                findPath(menu.children, menuId)?.let { return listOf(menu) + it }
            }
            return null
        }
    }
}
