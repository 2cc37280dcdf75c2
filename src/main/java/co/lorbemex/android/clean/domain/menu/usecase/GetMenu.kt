/*
 * Chooses the language first, then loads the menus of the key in that language and looks up one
 * menu by id. A missing menu or no menus at all becomes an error.
 */
package co.lorbemex.android.clean.domain.menu.usecase

import co.lorbemex.android.clean.data.menu.MenuRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.language.LanguageChooser
import co.lorbemex.android.clean.entity.menu.Menu

/**
 * A use case to get one menu, by id, from the menus of a direct access key.
 */
class GetMenu(
    private val menuRepository: MenuRepositoryImpl,
    private val languageChooser: LanguageChooser
) : UseCase<GetMenu.RequestValues, GetMenu.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        val callback = useCaseCallback
        // Menus are requested only after the language is known, because they are fetched in it.
        languageChooser.chooseLanguage { language ->
            menuRepository.getMenus(values.key, language, false, values.useCache,
                object : MenuRepositoryImpl.MenusCallback {
                    // Whether the menus came from the cache does not matter here.
                    override fun onMenusLoaded(menus: Array<Menu>, isCached: Boolean) {
                        // No menu with that id means an error rather than a null success.
                        val menu = MenuRepositoryImpl.findMenu(menus, values.menuId)
                        if (menu != null) callback.onSuccess(ResponseValue(menu)) else callback.onError()
                    }

                    override fun onMenusNotAvailable() {
                        callback.onError()
                    }
                })
        }
    }

    /**
     * useCache is passed through, while forceUpdate is always false for this use case.
     */
    class RequestValues(val menuId: Int, val key: String?, val useCache: Boolean) : UseCase.RequestValues

    class ResponseValue(val menu: Menu) : UseCase.ResponseValue
}
