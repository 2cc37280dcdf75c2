package co.lorbemex.android.clean.domain.menu.usecase

import co.lorbemex.android.clean.data.menu.MenuRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.language.LanguageChooser
import co.lorbemex.android.clean.entity.menu.Menu

/**
 * A use case to get the menu the user selected among the menus of a direct access key.
 */
class GetSelectedMenu(
    private val menuRepository: MenuRepositoryImpl,
    private val languageChooser: LanguageChooser
) : UseCase<GetSelectedMenu.RequestValues, GetSelectedMenu.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        val callback = useCaseCallback
        val menuId = menuRepository.getSelectedMenuId(values.key)
        languageChooser.chooseLanguage { language ->
            menuRepository.getMenus(values.key, language, false, true,
                object : MenuRepositoryImpl.MenusCallback {
                    override fun onMenusLoaded(menus: Array<Menu>, isCached: Boolean) {
                        // A direct access key that leads to one leaf menu has it selected.
                        val menu = MenuRepositoryImpl.findMenu(menus, menuId)
                            ?: menus.singleOrNull()?.takeIf { !values.key.isNullOrEmpty() && it.isLeafMenu }
                        if (menu != null) callback.onSuccess(ResponseValue(menu)) else callback.onError()
                    }

                    override fun onMenusNotAvailable() {
                        callback.onError()
                    }
                })
        }
    }

    class RequestValues(val key: String?) : UseCase.RequestValues

    class ResponseValue(val menu: Menu) : UseCase.ResponseValue
}
