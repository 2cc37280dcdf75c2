/*
 * Defines what the entry screen view must offer EntryPresenter and CompanyForceUpdatedCallback:
 * loading state, company name, the language menu and locale, and navigation to the web page, menu
 * or language screen. The presenter type is a plain marker.
 */
package co.lorbemex.android.clean.presentation.entry

import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

internal interface EntryContract {

    interface View : BaseView {

        fun setCompanyName(companyName: String)

        fun showLoading()

        fun hideLoading()

        fun showServerError()

        fun showWebPage()

        fun showMenu()

        fun finish()

        fun setLanguageMenuEnabled(enabled: Boolean)

        /**
         * Null when the view cannot provide a chooser; callers then use the presenter's own
         * ChooseLanguage.
         */
        val chooseLanguage: ChooseLanguage?

        fun applyLanguage(languageCode: String)

        fun showLanguageScreen()
    }

    interface Presenter : BasePresenter
}
