/*
 * Reads the saved phone number synchronously and reports it to the use case callback, with an
 * error instead of a success when no number is stored.
 */
package co.lorbemex.android.clean.domain.device.usecase

import co.lorbemex.android.clean.data.device.DeviceRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.device.DeviceRepository
import co.lorbemex.android.clean.entity.device.PhoneNumber

/**
 * A use case to get the phone number the user entered last; an error when there is none.
 */
class GetPhoneNumber(deviceRepository: DeviceRepositoryImpl) :
    UseCase<GetPhoneNumber.RequestValues, GetPhoneNumber.ResponseValue>() {

    /**
     * The implementation is taken in but kept as the interface, so only DeviceRepository's methods
     * are used here.
     */
    private val deviceRepository: DeviceRepository = deviceRepository

    override fun executeUseCase(values: RequestValues) {
        val phoneNumber = deviceRepository.phoneNumber
        // A null number becomes onError, so success always carries a number.
        if (phoneNumber != null) {
            useCaseCallback.onSuccess(ResponseValue(phoneNumber))
        } else {
            useCaseCallback.onError()
        }
    }

    class RequestValues : UseCase.RequestValues

    class ResponseValue(val phoneNumber: PhoneNumber) : UseCase.ResponseValue
}
