package co.lorbemex.android.clean.domain.inappivrcall.usecase

import co.lorbemex.android.clean.data.inappivrcall.InAppIvrCallRepositoryImpl
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.domain.UseCase

/**
 * A use case to tell the server about an in-app IVR call from [RequestValues.phoneNumber] to the
 * queue of [RequestValues.menuId].
 */
class InformInAppIvrCall(private val repository: InAppIvrCallRepositoryImpl) :
    UseCase<InformInAppIvrCall.RequestValues, InformInAppIvrCall.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        val callback = useCaseCallback
        repository.requestCall(values.phoneNumber, values.menuId, values.language, object : LoadDataCallback<String> {
            override fun onDataLoaded(data: String) {
                callback.onSuccess(ResponseValue())
            }

            override fun onDataNotAvailable() {
                callback.onError()
            }
        })
    }

    class RequestValues(val menuId: Int, val phoneNumber: String, val language: String?) : UseCase.RequestValues

    class ResponseValue : UseCase.ResponseValue
}
