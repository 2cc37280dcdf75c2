/*
 * Loads the company through the repository and reports it to the use case callback, retrying when
 * none comes back. executeUseCase starts load with the requested retry count, and each
 * onDataNotAvailable calls load again with one fewer retry, keeping the same forceUpdate, until
 * none are left.
 */
package co.lorbemex.android.clean.domain.company.usecase

import co.lorbemex.android.clean.data.company.CompanyRepositoryImpl
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.entity.company.Company

/**
 * A use case to get the company. With [RequestValues.forceUpdate] it is loaded from the server,
 * retried up to [RequestValues.retryCount] more times when the server gives none.
 */
public class GetCompany(private val companyRepository: CompanyRepositoryImpl) :
    UseCase<GetCompany.RequestValues, GetCompany.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        load(values.forceUpdate, values.retryCount)
    }

    private fun load(forceUpdate: Boolean, retriesLeft: Int) {
        // Read before the asynchronous call, so this attempt answers the callback set when it
        // started.
        val callback = useCaseCallback
        companyRepository.getCompany(forceUpdate, object : LoadDataCallback<Company> {
            override fun onDataLoaded(data: Company) {
                callback.onSuccess(ResponseValue(data))
            }

            override fun onDataNotAvailable() {
                // With retryCount 2 the company is requested at most three times, and onError is
                // reported only after the third attempt fails.
                if (retriesLeft > 0) {
                    load(forceUpdate, retriesLeft - 1)
                } else {
                    callback.onError()
                }
            }
        })
    }

    public class RequestValues @JvmOverloads constructor(
        public val forceUpdate: Boolean,
        public val retryCount: Int = 0
    ) : UseCase.RequestValues

    public class ResponseValue(public val company: Company) : UseCase.ResponseValue
}
