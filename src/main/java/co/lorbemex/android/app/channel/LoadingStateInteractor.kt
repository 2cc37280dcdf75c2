package co.lorbemex.android.app.channel

import co.lorbemex.android.clean.domain.menu.usecase.GetMenus

/**
 * Receives the menus loaded while the loading state screen of a single channel is shown.
 */
internal interface LoadingStateInteractor {
    fun onMenusLoaded(response: GetMenus.ResponseValue)
}
