package co.lorbemex.android.clean.domain.inappivrcall.usecase

import co.lorbemex.android.clean.data.inappivrcall.InAppIvrCallRepositoryImpl
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.data.model.Call

/**
 * A use case to tell the server about an in-app IVR call from [RequestValues.phoneNumber] to the
 * queue of [RequestValues.menuId]. The server answers the call it opened; its id is kept as the
 * in-app IVR call's arguments, which the call service and screen follow.
 */
class InformInAppIvrCall(private val repository: InAppIvrCallRepositoryImpl) :
    UseCase<InformInAppIvrCall.RequestValues, InformInAppIvrCall.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        val callback = useCaseCallback
        repository.requestCall(values.phoneNumber, values.menuId, values.language, object : LoadDataCallback<String> {
            override fun onDataLoaded(data: String) {
                val call = Uson.getInstance().deserialize(data, Call::class.java)
                if (call == null || call.id == 0) {
                    callback.onError()
                    return
                }
                repository.saveArgs(InAppIvrCallArgs(call.id, false))
                callback.onSuccess(ResponseValue(call))
            }

            override fun onDataNotAvailable() {
                callback.onError()
            }
        })
    }

    class RequestValues(val menuId: Int, val phoneNumber: String, val language: String?) : UseCase.RequestValues

    class ResponseValue(val call: Call) : UseCase.ResponseValue
}
