/*
 * Declares the menu screen's contract: the view exposes menu display, loading, empty, error and
 * offline states, navigation and a size-limit check, while the presenter adds nothing to
 * BasePresenter.
 */
package co.lorbemex.android.clean.presentation.menu

import android.os.Bundle

import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

interface MenuContract {

    interface View:BaseView {


        fun showMenuItems()

        fun setSendButtonEnabled(isEnabled: Boolean)


        fun showHome()

        fun showOfflineMessage()

        fun hideKeyboard()

        /**
         * arguments is nullable, so a screen can be opened with no Bundle.
         */
        fun openScreen(screen: String, arguments: Bundle?)

        fun showMenus(menus: Array<Menu>, currentMenu: Int)

        fun isWithinSizeLimit(sizeInMB: Double): Boolean

        fun showTitleResource(resId: Int)

        fun showLoading()

        fun hideLoadingIndicator()

        fun finish()

        fun showEmptyState()

        fun showErrorMessage(message: String?)

        fun showProgressBar()

        fun showNetworkError()

        fun setGreetingNavigationTitle()


    }

    interface Presenter : BasePresenter {



    }



}
