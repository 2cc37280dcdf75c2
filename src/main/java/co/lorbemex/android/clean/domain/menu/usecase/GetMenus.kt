package co.lorbemex.android.clean.domain.menu.usecase

import co.lorbemex.android.clean.data.menu.MenuRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.language.LanguageChooser
import co.lorbemex.android.clean.entity.menu.Menu

/**
 * A use case to get the menus of a direct access key (the whole tree without one) in the chosen
 * language.
 */
class GetMenus(
    private val menuRepository: MenuRepositoryImpl,
    private val languageChooser: LanguageChooser
) : UseCase<GetMenus.RequestValues, GetMenus.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        val callback = useCaseCallback
        languageChooser.chooseLanguage { language ->
            menuRepository.getMenus(values.key, language, values.forceUpdate, values.useCache,
                object : MenuRepositoryImpl.MenusCallback {
                    override fun onMenusLoaded(menus: Array<Menu>, isCached: Boolean) {
                        callback.onSuccess(ResponseValue(menus, values.key.isNullOrEmpty(), isCached))
                    }

                    override fun onMenusNotAvailable() {
                        callback.onError()
                    }
                })
        }
    }

    /**
     * @param forceUpdate load the menus from the server even when they are cached
     * @param key the direct access key, `null` for the whole tree
     * @param useCache deliver cached menus (when not forced, or when the server gives none)
     */
    class RequestValues(
        val forceUpdate: Boolean,
        val key: String?,
        val useCache: Boolean
    ) : UseCase.RequestValues

    /**
     * @param isFullMenuFetch the menus are the whole tree, not those of a direct access key
     * @param isCached the menus come from the cache
     */
    class ResponseValue(
        val menus: Array<Menu>,
        val isFullMenuFetch: Boolean,
        val isCached: Boolean
    ) : UseCase.ResponseValue {
        /**
         * Menus were delivered (from the server or the cache).
         */
        val isSuccess: Boolean = true

        val hasMenus: Boolean
            get() = menus.isNotEmpty()
    }
}
