/*
 * Turns each server operation into an HttpRequest built against the configured endpoint URL and
 * hands it, with the expected response class and a callback, to the shared ApiRunner, which
 * delivers the outcome to that callback. Path templates live in APIs, and their brace placeholders
 * are filled through addPathParam. Most JSON bodies come from the Uson serializer and are sent
 * with an explicit JSON Content-Type header. TaskCallback arguments are adapted with
 * TaskCallbackWrapper, and the two suspend functions park the coroutine until a dedicated callback
 * resumes it with a Result. The presigned S3 upload is the one request that bypasses the runner,
 * running an HttpProcessor on the network executor instead.
 */
package co.lorbemex.android.api

import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiRunner
import co.lorbemex.android.api.lib.HttpProcessor
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.MultipartContent
import co.lorbemex.android.api.lib.TaskCallbackWrapper
import co.lorbemex.android.api.request.CallUpdateRequest
import co.lorbemex.android.api.request.ChatUpdateRequest
import co.lorbemex.android.api.request.EventRequest
import co.lorbemex.android.api.request.InAppIvrRequest
import co.lorbemex.android.api.request.RatingRequest
import co.lorbemex.android.api.request.SendTextRequest
import co.lorbemex.android.api.request.IceTokenRequest
import co.lorbemex.android.api.request.SurveyRequest
import co.lorbemex.android.api.request.VerifiableRequest
import co.lorbemex.android.api.request.VerifyRequest
import co.lorbemex.android.api.response.PresignedPost
import co.lorbemex.android.api.response.RatingResponse
import co.lorbemex.android.api.response.VerificationResponse
import co.lorbemex.android.clean.data.ApiClient
import co.lorbemex.android.clean.data.call.IceToken
import co.lorbemex.android.clean.data.survey.GetSurveyDataCallback
import co.lorbemex.android.clean.data.survey.SendSurveyResponseCallback
import co.lorbemex.android.clean.entity.audiblemessages.AudibleMessages
import co.lorbemex.android.clean.entity.audiblemessages.QueueLevelAudibleMessages
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventRequest
import co.lorbemex.android.clean.entity.email.EmailResponse
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.entity.survey.Survey
import co.lorbemex.android.clean.util.AppExecutors
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.libs.uson.Serializer
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.data.model.ChatTranscriptResponse
import co.lorbemex.android.data.model.CheckInResponse
import co.lorbemex.android.data.model.WaitTimes
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportFactory
import co.lorbemex.android.service.chat.checkin.CheckInActionCallback
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File

/**
 * The constructor is internal, so code outside this module cannot construct one and goes through
 * getInstance; every request built here is relative to one domain except the presigned upload.
 */
class ApiManager internal constructor(
    configuration: Configuration,
    private val executors: AppExecutors,
    serializer: Uson,
    internal val runner: ApiRunner
) : ApiClient {

    /**
     * Kept as the narrower Serializer type; every JSON body here passes through its serialize call
     * except the raw string given to verifyWebFormUri.
     */
    internal val serializer: Serializer = serializer

    /**
     * Base URL for every relative path in APIs; CreateCallCallback also reads it, together with
     * runner, to build and enqueue its in-progress-calls lookup.
     */
    internal val domain: String = configuration.endpointUrl

    init {
        // The logger is only allowed when the domain contains none of the excluded domains
        Logger.ujetLogger?.isDomainAllowed = Logger.excludedDomains.none { domain.contains(it) }
    }

    override fun getCompany(callback: ApiCallback<Company>) {
        val httpRequest = HttpRequest.Builder(domain, APIs.COMPANY, HttpMethod.Get)
            .build()
        runner.enqueue(httpRequest, Company::class.java, callback)
    }

    override fun getMenus(
        directAccessKey: String,
        language: String,
        callback: ApiCallback<Array<Menu>>
    ) {
        // Both values travel as query parameters named lang and direct_access_key, and the reply
        // is parsed as an array of Menu rather than a single object.
        val httpRequest = HttpRequest.Builder(domain, APIs.MENUS, HttpMethod.Get)
            .addQueryParam("lang", language)
            .addQueryParam("direct_access_key", directAccessKey)
            .build()
        runner.enqueue(httpRequest, Array<Menu>::class.java, callback)
    }

    override fun getSurvey(
        communicationType: String,
        id: Int,
        callback: GetSurveyDataCallback
    ) {
        // commType and commId fill the {commType}/{commId} placeholders of USER_SURVEY, so a type
        // of call and id 42 address call/42/survey under the domain.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.Survey.USER_SURVEY, HttpMethod.Get)
                .addPathParam("commType", communicationType)
                .addPathParam("commId", id)
                .build()
        runner.enqueue(httpRequest, Survey::class.java, callback)
    }

    override fun updateSurvey(
        communicationType: String,
        id: Int,
        request: SurveyRequest,
        callback: SendSurveyResponseCallback
    ) {
        // Same path as getSurvey but PUT with the serialized SurveyRequest; the reply is taken as
        // a plain String and handed to SendSurveyResponseCallback.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.Survey.USER_SURVEY, HttpMethod.Put)
                .addPathParam("commType", communicationType)
                .addPathParam("commId", id)
                .setJsonBody(serializer.serialize(request))
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .build()
        runner.enqueue(httpRequest, String::class.java, callback)
    }

    fun verifyCall(
        communicationType: String,
        id: Int,
        verifyRequest: VerifyRequest,
        callback: ApiCallback<VerificationResponse>
    ) {
        // POSTs the serialized VerifyRequest to {commType}/{commId}/verification and parses the
        // reply as a VerificationResponse.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.VERIFY_CALL, HttpMethod.Post)
                .addPathParam("commType", communicationType)
                .addPathParam("commId", id)
                .setJsonBody(serializer.serialize(verifyRequest))
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .build()
        runner.enqueue(httpRequest, VerificationResponse::class.java, callback)
    }

    override fun getAudibleMessages(
        language: String,
        callback: ApiCallback<AudibleMessages>
    ) {
        // Here lang is a path segment, audible_messages/{lang}, unlike getMenus and getWaitTimes
        // where it is sent as a query parameter.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.AUDIBLE_MESSAGES, HttpMethod.Get)
                .addPathParam("lang", language)
                .build()
        runner.enqueue(httpRequest, AudibleMessages::class.java, callback)
    }

    override fun getQueueAudibleMessages(
        language: String,
        id: Int,
        callback: ApiCallback<QueueLevelAudibleMessages>
    ) {
        // Both the language and the menu id are path segments, e.g. language en and id 7 give
        // audible_messages/queue/en/7.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.QUEUE_AUDIBLE_MESSAGES, HttpMethod.Get)
                .addPathParam("lang", language)
                .addPathParam("menuId", id)
                .build()
        runner.enqueue(httpRequest, QueueLevelAudibleMessages::class.java, callback)
    }

    override fun sendEmail(
        emailContentFields: HashMap<String, String>,
        mediaFiles: Array<MediaFile>,
        endpointOverride: String?,
        callback: ApiCallback<EmailResponse>
    ) {
        // Each form field becomes a text part whose title is the map key and whose description is
        // the value, through fieldToContent.
        val customFields: Array<MultipartContent> =
            emailContentFields.entries.map(::fieldToContent).toTypedArray()
        // Each media file becomes its own file part; these are added after all the text fields.
        val attachments = mediaFiles.map { MultipartContent(file = it) }.toTypedArray()

        // A non-null endpointOverride replaces the emails path completely but is still resolved
        // against domain.
        val httpRequest = HttpRequest.Builder(domain, endpointOverride ?: APIs.EMAIL_CREATE, HttpMethod.Post)
            .addMultipartContents(*customFields)
            .addMultipartContents(*attachments)
            .setRetryCount(1000 * 60 * 5)
            .build()

        // The retry count set above is 1000 * 60 * 5 = 300000; the reply is parsed as an
        // EmailResponse.
        runner.enqueue(httpRequest, EmailResponse::class.java, callback)
    }

    fun getWaitTimes(
        id: Int,
        language: String,
        callback: ApiCallback<WaitTimes>
    ) {
        // The menu id goes into the path and the language into the query string, the reverse of
        // getQueueAudibleMessages.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.WAIT_TIMES, HttpMethod.Get)
                .addPathParam("menuId", id)
                .addQueryParam("lang", language)
                .build()
        runner.enqueue(httpRequest, WaitTimes::class.java, callback)
    }

    override fun createInAppIvrCall(
        phoneNumber: String,
        menuId: Int,
        language: String?,
        signedCustomData: String?,
        unsignedCustomData: Map<String, Map<String, Any?>>?,
        callback: ApiCallback<String>
    ) {
        // Null language or custom data are passed to the serializer as they are.
        val requestBody =
            InAppIvrRequest(
                phoneNumber = phoneNumber,
                menuId = menuId,
                language = language,
                signedCustomData = signedCustomData,
                unsignedCustomData = unsignedCustomData
            )
        // The IVR request is POSTed as JSON and the reply reaches the callback as a raw String.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.IN_APP_IVR_REQUEST, HttpMethod.Post)
                .setJsonBody(serializer.serialize(requestBody))
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .build()
        runner.enqueue(httpRequest, String::class.java, callback)
    }

    override fun sendDeflectedEvent(
        deflectedEventRequest: DeflectedEventRequest,
        callback: ApiCallback<String>
    ) {
        // The DeflectedEventRequest is serialized as it is, with no extra fields added here.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.DEFLECTED_EVENTS, HttpMethod.Post)
                .setJsonBody(serializer.serialize(deflectedEventRequest))
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .build()
        runner.enqueue(httpRequest, String::class.java, callback)
    }

    fun getCall(id: Int, callback: ApiCallback<Call>) {
        // Same calls/{callId} template as updateCall; only the GET method tells the two apart.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.CALL, HttpMethod.Get)
                .addPathParam("callId", id)
                .build()
        runner.enqueue(httpRequest, Call::class.java, callback)
    }

    fun updateCall(
        callId: Int,
        callUpdateRequest: CallUpdateRequest,
        callback: ApiCallback<Call>
    ) {
        // PATCHes the serialized update to calls/{callId} and parses the reply back into a Call;
        // CancelCallsInProgressCallback uses this to mark each in-progress call Failed.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.UPDATE_CALL, HttpMethod.Patch)
                .addPathParam("callId", callId)
                .setJsonBody(serializer.serialize(callUpdateRequest))
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .build()
        runner.enqueue(httpRequest, Call::class.java, callback)
    }

    /**
     * Tells the server whether the end user can be verified on this device during the call.
     */
    fun sendVerificationCapabilities(
        callId: Int,
        verifiableRequest: VerifiableRequest,
        callback: ApiCallback<String>
    ) {
        // Reuses the UPDATE_CALL path and PATCH method of updateCall, but sends a
        // VerifiableRequest body and keeps the reply as a String.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.UPDATE_CALL, HttpMethod.Patch)
                .addPathParam("callId", callId)
                .setJsonBody(serializer.serialize(verifiableRequest))
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .build()
        runner.enqueue(httpRequest, String::class.java, callback)
    }

    /**
     * TURN credentials for the network test of the given VoIP transports.
     */
    fun getIceTokens(
        callTransportFactories: List<CallTransportFactory>,
        callback: TaskCallback<Array<IceToken>>
    ) {
        // The factories are copied into a new ArrayList before being wrapped in IceTokenRequest
        // and serialized.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.ICE_TOKENS, HttpMethod.Post)
                .setJsonBody(serializer.serialize(IceTokenRequest(ArrayList(callTransportFactories))))
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .build()
        // TaskCallbackWrapper lets the caller's TaskCallback receive the runner's result for the
        // IceToken array.
        runner.enqueue(httpRequest, Array<IceToken>::class.java, TaskCallbackWrapper(callback))
    }

    fun getChat(id: Int, callback: ApiCallback<Chat>) {
        val httpRequest =
            HttpRequest.Builder(domain, APIs.CHAT, HttpMethod.Get)
                .addPathParam("chatId", id)
                .build()
        runner.enqueue(httpRequest, Chat::class.java, callback)
    }

    fun submitRating(communicationType: String, id: Int, ratingRequest: RatingRequest, callback: ApiCallback<RatingResponse>) {
        val httpRequest =
            HttpRequest.Builder(domain, APIs.RATING, HttpMethod.Put)
                .addPathParam("commType", communicationType)
                .addPathParam("commId", id)
                .setJsonBody(serializer.serialize(ratingRequest))
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .build()
        runner.enqueue(httpRequest, RatingResponse::class.java, callback)
    }

    fun sendText(
        communicationType: String,
        id: Int,
        request: SendTextRequest,
        callback: ApiCallback<Map<*, *>>
    ) {
        // The reply is parsed into an untyped Map, so callers must read its keys themselves.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.SEND_TEXT, HttpMethod.Post)
                .addPathParam("commType", communicationType)
                .addPathParam("commId", id)
                .setJsonBody(serializer.serialize(request))
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .build()
        runner.enqueue(httpRequest, Map::class.java, callback)
    }

    fun updateChat(
        id: Int,
        state: String?,
        reason: String?,
        callback: TaskCallback<Chat>
    ) {
        // Either state or reason may be null; both are serialized into the PATCH body as given.
        val requestBody = ChatUpdateRequest(state, reason)
        val httpRequest =
            HttpRequest.Builder(domain, APIs.UPDATE_CHAT, HttpMethod.Patch)
                .addPathParam("chatId", id)
                .setJsonBody(serializer.serialize(requestBody))
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .build()
        runner.enqueue(httpRequest, Chat::class.java, TaskCallbackWrapper(callback))
    }

    internal fun postCheckIn(id: Int, action: String, callback: CheckInActionCallback) {
        // The action is appended to a template that ends in a slash, so action start gives
        // chats/{chatId}/check_in/start, with id filling {chatId}.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.CHECK_IN_ACTION + action, HttpMethod.Post)
                .addPathParam("chatId", id)
                .build()

        runner.enqueue(httpRequest, CheckInResponse::class.java, callback)
    }

    fun postCheckInWithBody(
        id: Int,
        action: String,
        sync: Any,
        callback: ApiCallback<Void>
    ) {
        // sync may be any object; it is serialized into the body on the same check-in path, and
        // the response type is Void.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.CHECK_IN_ACTION + action, HttpMethod.Post)
                .addPathParam("chatId", id)
                .setJsonBody(serializer.serialize(sync))
                .build()

        runner.enqueue(httpRequest, Void::class.java, callback)
    }

    fun uploadToS3(
        post: PresignedPost,
        content: MultipartContent,
        callback: TaskCallback<PresignedPost>
    ) {
        // A null fields map yields no parts through orEmpty; each presigned field becomes a part
        // titled by its key.
        val parts = post.getFields().orEmpty().entries.map(::fieldToContentPart).toTypedArray()

        // The builder gets the presigned URL directly rather than domain plus a path; the form
        // fields go before the content part because an S3 POST upload expects the file as the last
        // form field.
        val httpRequest = HttpRequest.Builder(post.getUrl())
            .addMultipartContents(*parts)
            .addMultipartContents(content)
            .setRetryCount(1000 * 60 * 5)
            .build()

        // Runs an HttpProcessor directly on the networkIO executor instead of runner.enqueue;
        // UploadCallback is given both the caller's TaskCallback and the post.
        executors.networkIO.execute(HttpProcessor(httpRequest, true, UploadCallback(callback, post)))
    }

    fun sendEndUserEvent(
        communicationType: String,
        id: Int,
        eventRequest: EventRequest
    ) {
        // The event is POSTed as JSON to {commType}/{commId}/end_user_event.
        val httpRequest =
            HttpRequest.Builder(domain, APIs.User.USER_EVENT, HttpMethod.Post)
                .addPathParam("commType", communicationType)
                .addPathParam("commId", id)
                .setJsonBody(serializer.serialize(eventRequest))
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .build()
        // No callback is passed, and the method returns nothing, so the caller never learns the
        // outcome.
        runner.enqueue(httpRequest, String::class.java, null)
    }

    suspend fun verifyWebFormUri(requestBody: String): Result<String> {
        // Suspends until VerifyWebFormUriCallback resumes the continuation; requestBody is sent as
        // an already serialized JSON string.
        return suspendCancellableCoroutine<Result<String>> { continuation ->
            val httpRequest =
                HttpRequest.Builder(domain, APIs.VERIFY_WEB_FORM_URI, HttpMethod.Post)
                    .setJsonBody(requestBody)
                    .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                    .build()
            runner.enqueue(
                httpRequest, String::class.java, VerifyWebFormUriCallback(continuation)
            )
        }
    }

    suspend fun downloadChatPdfTranscript(
        cacheDirectory: File,
        chatTranscriptId: Int
    ): Result<ChatTranscriptResponse> {
        // The cache directory is given to the request through setFile, and the outcome arrives
        // through DownloadChatPdfTranscriptCallback as a Result.
        return suspendCancellableCoroutine<Result<ChatTranscriptResponse>> { continuation ->
            val httpRequest =
                HttpRequest.Builder(domain, APIs.DOWNLOAD_CHAT_PDF_TRANSCRIPT, HttpMethod.Get)
                    .addPathParam("chatTranscriptId", chatTranscriptId)
                    .setFile(cacheDirectory)
                    .build()
            runner.enqueue(
                httpRequest,
                ChatTranscriptResponse::class.java,
                DownloadChatPdfTranscriptCallback(continuation)
            )
        }
    }

    /**
     * Paths are relative to domain; each name in braces must match the key given to addPathParam,
     * e.g. {callId} with addPathParam("callId", id). CALL and UPDATE_CALL, and CHAT and
     * UPDATE_CHAT, share a template and differ only by the HTTP method used with them.
     */
    internal object APIs {
        const val COMPANY = "company"
        const val MENUS = "menus"
        const val AUDIBLE_MESSAGES = "audible_messages/{lang}"
        const val QUEUE_AUDIBLE_MESSAGES = "audible_messages/queue/{lang}/{menuId}"
        const val EMAIL_CREATE = "emails"
        const val WAIT_TIMES = "menus/{menuId}/wait_times"
        const val IN_APP_IVR_REQUEST = "calls/in_app_ivr"
        const val DEFLECTED_EVENTS = "client_events"
        /**
         * Used by CreateCallCallback with in_progress and device_id query parameters to list the
         * user's open calls.
         */
        const val CALLS = "calls"
        const val ICE_TOKENS = "calls/ice_tokens"
        const val CALL = "calls/{callId}"
        const val VERIFY_CALL = "{commType}/{commId}/verification"
        const val VERIFY_WEB_FORM_URI = "forms/verify"
        const val UPDATE_CALL = "calls/{callId}"
        const val CHAT = "chats/{chatId}"
        /**
         * Ends in a slash because postCheckIn and postCheckInWithBody append the action name.
         */
        const val CHECK_IN_ACTION = "chats/{chatId}/check_in/"
        const val RATING = "{commType}/{commId}/rating"
        const val SEND_TEXT = "{commType}/{commId}/text"
        const val UPDATE_CHAT = "chats/{chatId}"
        const val DOWNLOAD_CHAT_PDF_TRANSCRIPT = "chat_transcript_pdfs/{chatTranscriptId}/download_transcript"

        object User {
            const val USER_EVENT = "{commType}/{commId}/end_user_event"
        }

        object Survey {
            const val USER_SURVEY = "{commType}/{commId}/survey"
        }
    }

    companion object {
        private const val CONTENT_TYPE = "Content-Type"
        private const val CONTENT_TYPE_JSON = "application/json; charset=UTF-8"

        /**
         * Set by the first getInstance call and returned by every later one.
         */
        var instance: ApiManager? = null

        /**
         * The one ApiManager of the process, created on first use.
         */
        @JvmStatic
        @Synchronized
        internal fun getInstance(
            configuration: Configuration,
            executors: AppExecutors,
            serializer: Uson,
            runner: ApiRunner
        ): ApiManager {
            // Only the first call's arguments are used, and later calls ignore theirs;
            // @Synchronized keeps two threads from each constructing an instance.
            return instance ?: ApiManager(configuration, executors, serializer, runner).also { instance = it }
        }

        /**
         * Maps a form field to a text part, with the key as title and the value as description;
         * fieldToContentPart does the same for presigned fields.
         */
        private fun fieldToContent(entry: Map.Entry<String, String?>): MultipartContent {
            return MultipartContent(title = entry.key, description = entry.value)
        }

        private fun fieldToContentPart(entry: Map.Entry<String, String?>): MultipartContent {
            return MultipartContent(title = entry.key, description = entry.value)
        }
    }
}
