/*
 * Handles the result of the forced company fetch that EntryPresenter.refresh starts on first load.
 * On success it stores the company on the presenter and in the local repository. It then runs a
 * language-choosing use case and applies the resulting code to the view, falling back to the
 * company's first enabled language if that use case fails. If the view is still active, it ends
 * loading, shows the company name and enables the language menu. On failure it shows a server
 * error, closes the screen and clears the presenter's initialized flag.
 */
package co.lorbemex.android.clean.presentation.entry

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.entity.company.Language

internal class CompanyForceUpdatedCallback(private val presenter: EntryPresenter) :
    UseCase.UseCaseCallback<GetCompany.ResponseValue?> {

    override fun onSuccess(value: GetCompany.ResponseValue?) {
        // A null response, or one without a company, returns here without touching the view, so
        // the loading indicator started by refresh stays on.
        val company = value?.company ?: return
        presenter.run {
            this.company = company
            localRepository.setCompany(company)
            // The view's ChooseLanguage is preferred because the fragment's getter first restores
            // the activity's original locale. The getter returns null when the fragment is not
            // added to a UjetBaseActivity, and the presenter's own instance is then used.
            val chooseLanguage =
                this.view.chooseLanguage
            if (chooseLanguage != null) {
                useCaseHandler.execute(chooseLanguage, ChooseLanguage.RequestValues(),
                    object : UseCase.UseCaseCallback<ChooseLanguage.ResponseValue> {
                        override fun onSuccess(response: ChooseLanguage.ResponseValue?) {
                            val languageCode: String? = response?.languageCode
                            localRepository.setUserPreferredLanguage(languageCode)
                            if (view.isActive && languageCode != null) {
                                view.applyLanguage(languageCode)
                            }
                        }

                        override fun onError() {
                            // Fallback to first language in the enabled languages list
                            presenter.company?.let {
                                val languages: Array<Language> = it.getEnabledLanguages()
                                // With no enabled languages, nothing is stored and the current
                                // locale is left unchanged.
                                if (!languages.isEmpty()) {
                                    val languageCode: String? = languages[0].language
                                    localRepository.setUserPreferredLanguage(languageCode)
                                    if (view.isActive && languageCode != null) {
                                        view.applyLanguage(languageCode)
                                    }
                                }
                            }
                        }
                    })
            } else {
                val getLanguage = this.chooseLanguage
                useCaseHandler.execute(getLanguage, ChooseLanguage.RequestValues(),
                    object : UseCase.UseCaseCallback<ChooseLanguage.ResponseValue> {
                        override fun onSuccess(response: ChooseLanguage.ResponseValue?) {
                            val languageCode: String? = response?.languageCode
                            localRepository.setUserPreferredLanguage(languageCode)
                            if (view.isActive && languageCode != null) {
                                view.applyLanguage(languageCode)
                            }
                        }

                        override fun onError() {
                            // Fallback to first language in the enabled languages list
                            presenter.company?.let {
                                val languages: Array<Language> = it.getEnabledLanguages()
                                if (!languages.isEmpty()) {
                                    val languageCode: String? = languages[0].language
                                    localRepository.setUserPreferredLanguage(languageCode)
                                    if (view.isActive && languageCode != null) {
                                        view.applyLanguage(languageCode)
                                    }
                                }
                            }
                        }
                    })
            }

            // Display language menu if there are multiple enabled languages
            if (view.isActive) {
                view.hideLoading()
                view.setCompanyName(company.name)
                // The menu is enabled only for more than one language: two enabled languages give
                // 2 > 1, so true, and one gives false.
                view.setLanguageMenuEnabled(company.getEnabledLanguages().size > 1)
            }
        }
    }

    /**
     * Reached when the company fetch fails; the error toast and finish run only while the view is
     * active.
     */
    override fun onError() {
        if (presenter.view.isActive) {
            presenter.view.showServerError()
            presenter.view.finish()
        }
        // The flag is cleared even when the view is inactive; refresh reads it to decide whether
        // to start a new company fetch.
        presenter.initialized = false
    }

}
