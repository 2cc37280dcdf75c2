package co.lorbemex.android.clean.domain.menu.usecase

import co.lorbemex.android.clean.data.menu.MenuRepositoryImpl
import co.lorbemex.android.clean.data.menu.source.MenuLocalDataSource
import co.lorbemex.android.clean.domain.UseCase

/**
 * A use case to get the id of the menu the user selected; an error when none is selected.
 */
class GetSelectedMenuId(private val menuRepository: MenuRepositoryImpl) :
    UseCase<GetSelectedMenuId.RequestValues, GetSelectedMenuId.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        val menuId = menuRepository.getSelectedMenuId(values.key)
        if (menuId != MenuLocalDataSource.NO_MENU_ID) {
            useCaseCallback.onSuccess(ResponseValue(menuId))
        } else {
            useCaseCallback.onError()
        }
    }

    class RequestValues(val key: String?) : UseCase.RequestValues

    class ResponseValue(val menuId: Int) : UseCase.ResponseValue
}
