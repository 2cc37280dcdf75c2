/*
 * Sends an end user's email as text fields plus attachments through the repository. The request
 * values become a field map keyed "email", "message", "name", "menu_id" and, when given,
 * "deflection_type". The repository's EmailResponse becomes the success value, and no data becomes
 * an error.
 */
package co.lorbemex.android.clean.domain.email.usecase

import co.lorbemex.android.clean.data.email.EmailRepositoryImpl
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.entity.email.EmailResponse
import co.lorbemex.android.commons.domain.MediaFile

/**
 * A use case to send an email from the end user, with its attachments, for a menu.
 */
class SendEmail(private val emailRepository: EmailRepositoryImpl) :
    UseCase<SendEmail.RequestValues, SendEmail.ResponseValue>() {

    override fun executeUseCase(values: RequestValues) {
        val callback = useCaseCallback
        // One text field per value; a missing deflection type sends no field.
        val fields = HashMap<String, String>()
        fields["email"] = values.email
        fields["message"] = values.message
        fields["name"] = values.name
        fields["menu_id"] = values.menuId
        values.deflectionType?.let { fields["deflection_type"] = it }

        // The attachments array is handed over as given, alongside the text fields.
        emailRepository.sendEmail(fields, values.mediaFiles, null, object : LoadDataCallback<EmailResponse> {
            override fun onDataLoaded(data: EmailResponse) {
                // The success value carries the server's response, such as the id it assigned.
                callback.onSuccess(ResponseValue(data))
            }

            override fun onDataNotAvailable() {
                callback.onError()
            }
        })
    }

    /**
     * Every field except deflectionType is non-null, so those four keys are always sent.
     */
    class RequestValues(
        val email: String,
        val message: String,
        val name: String,
        val menuId: String,
        val deflectionType: String?,
        val mediaFiles: Array<MediaFile>
    ) : UseCase.RequestValues

    class ResponseValue(val emailResponse: EmailResponse) : UseCase.ResponseValue
}
