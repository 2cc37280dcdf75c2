/*
 * Declares the REST calls the clean layer's data sources make; each answers through a callback
 * instead of a return value. Seven of the nine calls use ApiCallback typed by the parsed result,
 * while the two survey calls use their own callback types. Calls that take a language return
 * content for that language. Calls taking an id address one communication or queue.
 */
package co.lorbemex.android.clean.data

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.request.SurveyRequest
import co.lorbemex.android.clean.data.survey.GetSurveyDataCallback
import co.lorbemex.android.clean.data.survey.SendSurveyResponseCallback
import co.lorbemex.android.clean.entity.audiblemessages.AudibleMessages
import co.lorbemex.android.clean.entity.audiblemessages.QueueLevelAudibleMessages
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventRequest
import co.lorbemex.android.clean.entity.email.EmailResponse
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.commons.domain.MediaFile

/**
 * The REST calls the data sources of the clean layer make.
 */
interface ApiClient {

    fun getCompany(callback: ApiCallback<Company>)

    fun getMenus(directAccessKey: String, language: String, callback: ApiCallback<Array<Menu>>)

    /**
     * The communication is named by its type and id; updateSurvey addresses the same pair.
     */
    fun getSurvey(communicationType: String, id: Int, callback: GetSurveyDataCallback)

    fun updateSurvey(
        communicationType: String,
        id: Int,
        request: SurveyRequest,
        callback: SendSurveyResponseCallback
    )

    fun getAudibleMessages(language: String, callback: ApiCallback<AudibleMessages>)

    fun getQueueAudibleMessages(language: String, id: Int, callback: ApiCallback<QueueLevelAudibleMessages>)

    /**
     * The endpointOverride may be null.
     */
    fun sendEmail(
        emailContentFields: HashMap<String, String>,
        mediaFiles: Array<MediaFile>,
        endpointOverride: String?,
        callback: ApiCallback<EmailResponse>
    )

    /**
     * The language, signed custom data and unsigned custom data may each be null.
     */
    fun createInAppIvrCall(
        phoneNumber: String,
        menuId: Int,
        language: String?,
        signedCustomData: String?,
        unsignedCustomData: Map<String, Map<String, Any?>>?,
        callback: ApiCallback<String>
    )

    fun sendDeflectedEvent(deflectedEventRequest: DeflectedEventRequest, callback: ApiCallback<String>)
}
