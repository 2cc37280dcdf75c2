/*
 * Coordinates the entry screen, with refresh as the entry point the fragment calls on each resume.
 * The first call while the view is active disables the language menu and shows loading. It then
 * starts a forced company fetch handled by CompanyForceUpdatedCallback and an audible message
 * fetch with no callback, and marks itself initialized. Later calls re-run the language choice
 * and, once a company is stored, redisplay its name and menu state. Its public and internal
 * members let the callback read and update the same company and flag.
 */
package co.lorbemex.android.clean.presentation.entry

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.clean.entity.company.Language
import co.lorbemex.android.commons.util.Preconditions
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext

internal class EntryPresenter(
    ujetContext: UjetContext,
    val localRepository: LocalRepository,
    introView: EntryContract.View,
    useCaseHandler: UseCaseHandler,
    val getCompany: GetCompany,
    val chooseLanguage: ChooseLanguage,
    private val getAudibleMessages: GetAudibleMessages
) : EntryContract.Presenter {

    val ujetContext: UjetContext
    val view: EntryContract.View
    val useCaseHandler: UseCaseHandler
    /**
     * Null until the company fetch succeeds; CompanyForceUpdatedCallback sets it.
     */
    var company: Company? = null
    /**
     * Set as soon as the fetches are dispatched, not when they finish; the callback's onError sets
     * it back to false.
     */
    internal var initialized: Boolean = false

    /**
     * Checks the three parameters that are not constructor properties before storing them.
     */
    init {
        this.ujetContext = Preconditions.checkNotNull(ujetContext)
        this.view = Preconditions.checkNotNull(introView, "introView cannot be null")
        this.useCaseHandler = Preconditions.checkNotNull(useCaseHandler)
    }

    internal fun refresh() {
        if (view.isActive) {
            if (!initialized) {
                // Fetch company
                view.setLanguageMenuEnabled(false)
                view.showLoading()
                useCaseHandler.execute(
                    getCompany, GetCompany.RequestValues(
                        true, 0
                    ),
                    CompanyForceUpdatedCallback(this)
                )
                // Fetch audible message
                useCaseHandler.execute(
                    getAudibleMessages,
                    GetAudibleMessages.RequestValues(true)
                )
                // Setting the flag after dispatch means a repeat resume does not start a second
                // fetch while this one is pending, unless onError has cleared it.
                initialized = true
                return
            }

            // Get language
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
                        // The fallback applies only once a company is loaded; otherwise no
                        // language is stored or applied.
                        company?.let {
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

            // With no company, because the fetch is pending or has failed, nothing is redisplayed
            // and the loading state is left as is.
            company?.let { company ->
                val companyName = company.name
                if (companyName != null) {
                    view.setCompanyName(companyName)
                }
                // For example, two enabled languages give 2 > 1, so the menu is enabled.
                view.setLanguageMenuEnabled(company.getEnabledLanguages().size > 1)
                view.hideLoading()
            }
        }
    }

}
