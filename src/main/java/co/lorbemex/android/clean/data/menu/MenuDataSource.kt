package co.lorbemex.android.clean.data.menu

import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.entity.menu.MenuRoot

/**
 * A source of the menus of a direct access key ([menuId]; `null` for the whole tree).
 */
public interface MenuDataSource {

    fun loadMenu(menuId: String?, defaultLanguageIso: String?, callback: LoadDataCallback<MenuRoot>?)

    fun onMenuLoaded(menuId: String?, menu: MenuRoot?, chosenLanguage: String?)

    fun onMenuError(code: Int, description: String?)

    fun onMenuCleared(menuId: String?)

    fun getMenuCount(menuId: String?): Int
}
