/*
 * Stores the given phone number through the device repository and then reports success at once,
 * within the same call.
 */
package co.lorbemex.android.clean.domain.device.usecase

import co.lorbemex.android.clean.data.device.DeviceRepositoryImpl
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.device.DeviceRepository
import co.lorbemex.android.clean.entity.device.PhoneNumber

/**
 * A use case to save the phone number the user entered.
 */
class SavePhoneNumber(deviceRepository: DeviceRepositoryImpl) :
    UseCase<SavePhoneNumber.RequestValues, SavePhoneNumber.ResponseValue>() {

    private val deviceRepository: DeviceRepository = deviceRepository

    override fun executeUseCase(values: RequestValues) {
        deviceRepository.savePhoneNumber(values.phoneNumber)
        // Success follows as soon as savePhoneNumber returns, because this use case has no error
        // path.
        useCaseCallback.onSuccess(ResponseValue())
    }

    class RequestValues(val phoneNumber: PhoneNumber) : UseCase.RequestValues

    class ResponseValue : UseCase.ResponseValue
}
