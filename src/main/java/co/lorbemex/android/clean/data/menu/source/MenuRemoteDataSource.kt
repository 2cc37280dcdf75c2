/*
 * Fetches menus through the API and shares one instance through a weakly held singleton. loadMenu
 * hands the request to the ApiClient and wraps the caller's callback in
 * MenuRemoteDataSourceCallback. The cache notification methods keep no state.
 */
package co.lorbemex.android.clean.data.menu.source

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.clean.data.ApiClient
import co.lorbemex.android.clean.data.menu.MenuDataSource
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.entity.menu.MenuRoot
import java.lang.ref.WeakReference

/**
 * Loads menus from the API. The cache related callbacks do nothing here.
 */
public open class MenuRemoteDataSource(apiManager: ApiManager) : MenuDataSource {

    /**
     * The ApiManager given to the constructor is stored under its ApiClient type, and every menu
     * request goes through it.
     */
    @JvmField
    public val apiClient: ApiClient = apiManager

    /**
     * [menuId] is the direct access key (empty for the whole tree), sent ahead of the language.
     */
    final override fun loadMenu(menuId: String?, defaultLanguageIso: String?, callback: LoadDataCallback<MenuRoot>?) {
        // Null arguments are sent as empty strings, so a null menuId also asks for the whole tree.
        this.apiClient.getMenus(menuId ?: "", defaultLanguageIso ?: "", MenuRemoteDataSourceCallback(callback))
    }

    final override fun onMenuLoaded(menuId: String?, menu: MenuRoot?, chosenLanguage: String?) {
    }

    final override fun onMenuError(code: Int, description: String?) {
    }

    final override fun onMenuCleared(menuId: String?) {
    }

    final override fun getMenuCount(menuId: String?): Int {
        // Reports zero for every menuId.
        return 0
    }

    public companion object {
        /**
         * Held weakly, so the instance can be collected once nothing else refers to it. After
         * that, getInstance builds a new one.
         */
        @JvmField
        public var instanceRef: WeakReference<*>? = null

        /**
         * Synchronized, so two threads cannot each build an instance. A later call still returns
         * the existing instance and ignores its apiManager argument.
         */
        @JvmStatic
        @Synchronized
        public fun getInstance(apiManager: ApiManager): MenuRemoteDataSource {
            (instanceRef?.get() as? MenuRemoteDataSource)?.let { return it }
            return MenuRemoteDataSource(apiManager).also { instanceRef = WeakReference(it) }
        }
    }
}
