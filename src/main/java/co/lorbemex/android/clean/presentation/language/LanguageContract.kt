/*
 * Declares the language picker's view and presenter: the view lists language codes with the
 * current choice marked, applies a chosen code and returns to the entry screen.
 */
package co.lorbemex.android.clean.presentation.language

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

/**
 * Contract of the language picker screen.
 */
interface LanguageContract {

    interface View : BaseView {
        fun showLanguages(languageCodes: List<String>?, selectedCode: String?)

        fun applyLanguage(languageCode: String)

        fun returnToEntry()
    }

    interface Presenter : BasePresenter
}
