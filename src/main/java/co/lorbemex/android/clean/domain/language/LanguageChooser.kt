package co.lorbemex.android.clean.domain.language

import co.lorbemex.android.clean.data.company.CompanyRepositoryImpl
import co.lorbemex.android.clean.data.device.DeviceRepositoryImpl
import co.lorbemex.android.clean.data.enduser.EndUserRepositoryImpl
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.internal.Configuration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Picks the language the SDK talks to the user in, among the languages the company enables and
 * the SDK has translations for: the language the user chose, else the device's, else the
 * configured default, else the company's first.
 */
class LanguageChooser(
    private val locale: Locale,
    private val configuration: Configuration,
    private val companyRepository: CompanyRepositoryImpl,
    private val endUserRepository: EndUserRepositoryImpl,
    private val deviceRepository: DeviceRepositoryImpl,
    private val localRepository: LocalRepository
) {

    /**
     * Chooses the language (loading the company when it is not cached yet) and passes it to
     * [callback]. Subscribers are told when the choice differs from the previous one.
     */
    fun chooseLanguage(callback: (String) -> Unit) {
        companyRepository.getCompany(false, object : LoadDataCallback<Company> {
            override fun onDataLoaded(data: Company) {
                deliver(chooseLanguage(data), callback)
            }

            override fun onDataNotAvailable() {
                deliver(chooseLanguage(null), callback)
            }
        })
    }

    /**
     * The language codes both the company enables and the SDK supports, in the company's order.
     */
    fun getAvailableLanguages(company: Company?): List<String> {
        val supported = deviceRepository.languageCodes.toSet()
        val enabled = company?.getEnabledLanguages()?.mapNotNull { it.language } ?: emptyList()
        return enabled.filter { it in supported }
    }

    /**
     * Calls [listener] with the new language code whenever the chosen language changes. A listener
     * already subscribed is not added again.
     */
    fun subscribe(listener: (String?) -> Unit) {
        listeners.addIfAbsent(listener)
    }

    /**
     * Stops calling [listener], which was passed to [subscribe] before, on language changes.
     */
    fun unsubscribe(listener: (String?) -> Unit) {
        listeners.remove(listener)
    }

    private fun chooseLanguage(company: Company?): String {
        val available = getAvailableLanguages(company)
        val candidates = listOfNotNull(
            endUserRepository.userPreferredLanguage ?: localRepository.userPreferredLanguage,
            locale.toLanguageTag(),
            locale.language,
            configuration.defaultLanguage
        )
        if (available.isEmpty()) {
            return candidates.firstOrNull { it in deviceRepository.languageCodes } ?: DEFAULT_LANGUAGE
        }
        return candidates.firstOrNull { it in available } ?: available.first()
    }

    private fun deliver(languageCode: String, callback: (String) -> Unit) {
        val previous = lastChosenLanguage
        lastChosenLanguage = languageCode
        callback(languageCode)
        if (previous != null && previous != languageCode) {
            // Subscribers are screens: they are told on the main thread, also when a use case
            // chose the language on a worker thread.
            MainLooper.post { listeners.forEach { it(languageCode) } }
        }
    }

    private companion object {
        const val DEFAULT_LANGUAGE = "en"

        @Volatile
        var lastChosenLanguage: String? = null

        val listeners = CopyOnWriteArrayList<(String?) -> Unit>()
    }
}
