/*
 * Loads the company, which may be cached because forceUpdate is false, and keeps only the enabled
 * language codes that the device repository also lists. The result comes back in the company's
 * order, and an error is reported when the company cannot be loaded.
 */
package co.lorbemex.android.clean.domain.language.usecase

import co.lorbemex.android.clean.data.company.CompanyRepositoryImpl
import co.lorbemex.android.clean.data.device.DeviceRepositoryImpl
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.entity.company.Company

/**
 * A use case to get the language codes the user can choose: those the company enables and the
 * SDK has translations for.
 */
class GetAvailableLanguages(
    private val companyRepository: CompanyRepositoryImpl,
    private val deviceRepository: DeviceRepositoryImpl
) : UseCase<GetAvailableLanguages.RequestValues, GetAvailableLanguages.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        val callback = useCaseCallback
        companyRepository.getCompany(false, object : LoadDataCallback<Company> {
            override fun onDataLoaded(data: Company) {
                // A set, so each membership check in the filter below is a hash lookup.
                val supported = deviceRepository.languageCodes.toSet()
                // Entries without a code are dropped, and the company's order is kept. For
                // example, enabled [fr, null, de, es] with supported {en, fr, es} gives [fr, es].
                val languages = data.getEnabledLanguages().mapNotNull { it.language }.filter { it in supported }
                callback.onSuccess(ResponseValue(languages))
            }

            // There is no fallback list, so no company means an error.
            override fun onDataNotAvailable() {
                callback.onError()
            }
        })
    }

    class RequestValues : UseCase.RequestValues

    class ResponseValue(val availableLanguages: Collection<String>) : UseCase.ResponseValue
}
