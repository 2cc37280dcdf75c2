package co.lorbemex.android.service.call

import android.content.Context
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.CreateCallCallback
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.TaskCallbackWrapper
import co.lorbemex.android.api.request.CallCreateRequest
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportFactory
import co.lorbemex.android.service.common.CustomDataDelegate

/**
 * Creates the instant (VoIP) calls of UjetCallService: it picks the SDK language, asks the server
 * which VoIP providers it supports, keeps the first one this app also has, and then creates the
 * call for that provider with POST calls.
 */
internal class CallFactory(
    private val context: Context,
    private val ujetContext: UjetContext,
    private val apiManager: ApiManager,
    private val chooseLanguage: ChooseLanguage,
    private val useCaseHandler: UseCaseHandler,
    private val localRepository: LocalRepository,
    private val customDataDelegate: CustomDataDelegate
) {

    /**
     * Where the chosen VoIP provider is stored; UjetCallService reads it back to find the
     * transport factory.
     */
    val preferences: LocalRepository
        get() = localRepository

    /**
     * Result of picking a VoIP provider, see GetAvailableVoipProviderCallback.
     */
    interface VoipProviderCallback {
        fun onProviderListFailed()

        fun onNoProviderAvailable()

        fun onProviderSelected(provider: CallTransportFactory)
    }

    /**
     * Creates an instant call (or a voicemail when voicemail is given) for the menu, with the
     * custom data of the start options, and reports the created call, or a failure, to the callback.
     */
    fun createInstantCall(
        menuId: Int,
        voicemail: String?,
        recordingPermission: String,
        callback: TaskCallback<Call>
    ) {
        useCaseHandler.execute(
            chooseLanguage,
            ChooseLanguage.RequestValues(),
            object : UseCase.UseCaseCallback<ChooseLanguage.ResponseValue> {
                override fun onSuccess(response: ChooseLanguage.ResponseValue) {
                    selectProvider(menuId, voicemail, recordingPermission, response.languageCode, callback)
                }

                // Without a chosen language the server uses the company default.
                override fun onError() {
                    selectProvider(menuId, voicemail, recordingPermission, null, callback)
                }
            })
    }

    private fun selectProvider(
        menuId: Int,
        voicemail: String?,
        recordingPermission: String,
        language: String?,
        callback: TaskCallback<Call>
    ) {
        val httpRequest = HttpRequest.Builder(apiManager.domain, VOIP_PROVIDERS, HttpMethod.Get)
            .build()
        apiManager.runner.enqueue(
            httpRequest,
            Array<String>::class.java,
            GetAvailableVoipProviderCallback(object : VoipProviderCallback {
                override fun onProviderListFailed() {
                    callback.onTaskFailure()
                }

                override fun onNoProviderAvailable() {
                    callback.onTaskFailure()
                }

                override fun onProviderSelected(provider: CallTransportFactory) {
                    createCall(menuId, voicemail, recordingPermission, language, provider, callback)
                }
            }, this)
        )
    }

    private fun createCall(
        menuId: Int,
        voicemail: String?,
        recordingPermission: String,
        language: String?,
        provider: CallTransportFactory,
        callback: TaskCallback<Call>
    ) {
        val request = CallCreateRequest().apply {
            call.menuId = menuId
            call.callType = INSTANT_CALL_TYPE
            call.voicemailReason = voicemail
            call.voipProvider = provider.transportType
            call.language = language
            call.ticketId = ujetContext.ticketId
            call.recordingPermission = recordingPermission
        }
        customDataDelegate.fill(request.call.customData, ujetContext.customData) {
            Logger.d("Create a call: %s", request)

            val httpRequest = HttpRequest.Builder(apiManager.domain, ApiManager.APIs.CALLS, HttpMethod.Post)
                .setJsonBody(apiManager.serializer.serialize(request))
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .build()
            val resultCallback = TaskCallbackWrapper(callback)
            apiManager.runner.enqueue(
                httpRequest,
                Call::class.java,
                CreateCallCallback(apiManager, resultCallback, request, resultCallback)
            )
        }
    }

    companion object {
        /**
         * Call type the server gives to a call made over VoIP from the SDK.
         */
        private const val INSTANT_CALL_TYPE = "InstantCall"

        private const val VOIP_PROVIDERS = "calls/voip_providers"
    }
}
