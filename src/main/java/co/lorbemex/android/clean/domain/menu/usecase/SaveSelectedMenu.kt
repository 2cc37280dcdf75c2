package co.lorbemex.android.clean.domain.menu.usecase

import co.lorbemex.android.clean.data.menu.MenuRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase

/**
 * A use case to save the menu the user selected among the menus of a direct access key.
 */
class SaveSelectedMenu(private val menuRepository: MenuRepositoryImpl) :
    UseCase<SaveSelectedMenu.RequestValues, SaveSelectedMenu.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        menuRepository.saveSelectedMenuId(values.key, values.menuId)
        useCaseCallback.onSuccess(ResponseValue())
    }

    class RequestValues(val menuId: Int, val key: String?) : UseCase.RequestValues

    class ResponseValue : UseCase.ResponseValue
}
