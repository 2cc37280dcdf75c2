package co.lorbemex.android.common.util

import android.content.Context
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.SaveSelectedMenu
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.internal.Injection

/**
 * Shortcuts to the clean layer's requests for the services, which have no presenter.
 */
object ApiRequestUtil {

    /**
     * Loads the company from the server.
     */
    @JvmStatic
    fun getCompanyForceUpdated(
        context: Context,
        onSuccess: (GetCompany.ResponseValue) -> Unit,
        onError: () -> Unit
    ) {
        Injection.provideUseCaseHandler().execute(
            GetCompany(Injection.provideCompanyRepository(context)),
            GetCompany.RequestValues(true),
            callback(onSuccess, onError)
        )
    }

    /**
     * Loads the menus of the SDK's menu key from the server.
     */
    @JvmStatic
    fun getMenus(
        context: Context,
        onSuccess: (GetMenus.ResponseValue) -> Unit,
        onError: () -> Unit = {}
    ) {
        Injection.provideUseCaseHandler().execute(
            GetMenus(Injection.provideMenuRepository(context), Injection.provideLanguageChooser(context)),
            GetMenus.RequestValues(true, Injection.provideUjetContext(context).menuKey, false),
            callback(onSuccess, onError)
        )
    }

    /**
     * Saves [menu] as the menu the user selected.
     */
    @JvmStatic
    fun saveSelectedMenu(context: Context, menu: Menu) {
        Injection.provideUseCaseHandler().execute(
            SaveSelectedMenu(Injection.provideMenuRepository(context)),
            SaveSelectedMenu.RequestValues(menu.id, Injection.provideUjetContext(context).menuKey)
        )
    }

    /**
     * Runs [useCase] when nobody waits for its result.
     */
    @JvmStatic
    fun <Q : UseCase.RequestValues, P : UseCase.ResponseValue> executeUseCase(useCase: UseCase<Q, P>, requestValues: Q) {
        Injection.provideUseCaseHandler().execute(useCase, requestValues)
    }

    private fun <P> callback(onSuccess: (P) -> Unit, onError: () -> Unit) = object : UseCase.UseCaseCallback<P> {
        override fun onSuccess(response: P) = onSuccess(response)

        override fun onError() = onError()
    }
}
