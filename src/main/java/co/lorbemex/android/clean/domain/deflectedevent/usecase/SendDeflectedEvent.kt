/*
 * Sends a deflected event request through the repository and turns its callback into the use
 * case's success or error. The server's answer is not passed on, so a caller learns only whether
 * sending worked.
 */
package co.lorbemex.android.clean.domain.deflectedevent.usecase

import co.lorbemex.android.clean.data.deflectedevent.DeflectedEventRepositoryImpl
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventRequest

/**
 * A use case to send deflection events.
 */
class SendDeflectedEvent(private val deflectedEventRepository: DeflectedEventRepositoryImpl) :
    UseCase<SendDeflectedEvent.RequestValues, SendDeflectedEvent.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        // Captured before the asynchronous send, so the answer goes to the callback set when this
        // call started.
        val callback = useCaseCallback
        deflectedEventRepository.sendDeflectedEvent(values.request, object : LoadDataCallback<String> {
            override fun onDataLoaded(data: String) {
                // The loaded string is dropped, so success carries no data.
                callback.onSuccess(ResponseValue())
            }

            override fun onDataNotAvailable() {
                callback.onError()
            }
        })
    }

    class RequestValues(val request: DeflectedEventRequest) : UseCase.RequestValues

    class ResponseValue : UseCase.ResponseValue
}
