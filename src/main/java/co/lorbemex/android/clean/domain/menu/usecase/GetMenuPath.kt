/*
 * Chooses the language, loads the menus of the key in it, allowing the cache and not forcing an
 * update, and asks the repository for the path to a menu id. The menus' names are joined into one
 * string, and a missing path or no menus becomes an error.
 */
package co.lorbemex.android.clean.domain.menu.usecase

import co.lorbemex.android.clean.data.menu.MenuRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.language.LanguageChooser
import co.lorbemex.android.clean.entity.menu.Menu

/**
 * A use case to get the names of the menus from the root down to a menu, as "A / B / C".
 */
class GetMenuPath(
    private val menuRepository: MenuRepositoryImpl,
    private val languageChooser: LanguageChooser
) : UseCase<GetMenuPath.RequestValues, GetMenuPath.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        val callback = useCaseCallback
        // The names in the path depend on the chosen language, so it is chosen before the menus
        // are loaded.
        languageChooser.chooseLanguage { language ->
            menuRepository.getMenus(values.key, language, false, true,
                object : MenuRepositoryImpl.MenusCallback {
                    override fun onMenusLoaded(menus: Array<Menu>, isCached: Boolean) {
                        val path = MenuRepositoryImpl.findPath(menus, values.menuId)
                        // A null path, such as for an id not among the menus, means an error.
                        if (path != null) {
                            // Menus named "Billing" and "Refunds" give "Billing / Refunds". An
                            // unnamed menu adds an empty string, as in "Billing /  / Refunds".
                            callback.onSuccess(ResponseValue(path.joinToString(PATH_SEPARATOR) { it.name ?: "" }))
                        } else {
                            callback.onError()
                        }
                    }

                    override fun onMenusNotAvailable() {
                        callback.onError()
                    }
                })
        }
    }

    class RequestValues(val menuId: Int, val key: String?) : UseCase.RequestValues

    class ResponseValue(val menuPath: String) : UseCase.ResponseValue

    private companion object {
        /**
         * A space on each side, so names stay apart when joined.
         */
        const val PATH_SEPARATOR = " / "
    }
}
