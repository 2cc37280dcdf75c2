/*
 * Sets the presenter's root-menu-is-leaf flag from a GetMenus result and only logs a warning on
 * failure.
 */
package co.lorbemex.android.app.call.incall

import co.lorbemex.android.clean.domain.EmptyUseCaseCallback
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.libs.logger.Logger

internal class CachedRootMenusCallback(private val presenter: InCallPresenter)
    : EmptyUseCaseCallback<GetMenus.ResponseValue>() {
    override fun onSuccess(response: GetMenus.ResponseValue) {
        // An empty menu list yields false, so menus[0] is never read.
        presenter.rootMenuIsLeaf = response.isCached && response.menus.isNotEmpty() && response.menus[0].isLeafMenu
    }

    override fun onError() {
        Logger.w("Couldn't get cached root menu data")
    }
}
