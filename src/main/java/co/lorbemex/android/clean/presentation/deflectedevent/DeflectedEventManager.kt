package co.lorbemex.android.clean.presentation.deflectedevent

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.deflectedevent.usecase.SendDeflectedEvent
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventData
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventRequest
import co.lorbemex.android.data.UjetContext

/**
 * Reports where users were deflected to (another queue, a phone number, an email, a link ...).
 * Events carry the session's language ([sessionId]) and the selected menu ([menuId]), which
 * [refresh] reads; an event is only sent once both are known.
 */
class DeflectedEventManager private constructor(
    private val ujetContext: UjetContext,
    private val useCaseHandler: UseCaseHandler,
    private val sendDeflectedEvent: SendDeflectedEvent,
    private val getSelectedMenuId: GetSelectedMenuId,
    private val chooseLanguage: ChooseLanguage,
    private val getCompany: GetCompany
) {

    /**
     * The language of the session, `null` until known.
     */
    var sessionId: String? = null
        private set

    /**
     * The selected menu, 0 until known.
     */
    var menuId: Int = 0
        private set

    var isEmailEnhancementEnabled: Boolean = false
        private set

    /**
     * Reads the session's language, the selected menu and the company's email setting again.
     */
    fun refresh() {
        useCaseHandler.executeImmediate(chooseLanguage, ChooseLanguage.RequestValues(),
            object : UseCase.UseCaseCallback<ChooseLanguage.ResponseValue> {
                override fun onSuccess(response: ChooseLanguage.ResponseValue) {
                    sessionId = response.languageCode
                }

                override fun onError() {
                }
            })
        useCaseHandler.executeImmediate(getSelectedMenuId, GetSelectedMenuId.RequestValues(ujetContext.menuKey),
            object : UseCase.UseCaseCallback<GetSelectedMenuId.ResponseValue> {
                override fun onSuccess(response: GetSelectedMenuId.ResponseValue) {
                    menuId = response.menuId
                }

                override fun onError() {
                }
            })
        useCaseHandler.executeImmediate(getCompany, GetCompany.RequestValues(false),
            object : UseCase.UseCaseCallback<GetCompany.ResponseValue> {
                override fun onSuccess(response: GetCompany.ResponseValue) {
                    isEmailEnhancementEnabled = response.company.isEmailEnhancementEnabled
                }

                override fun onError() {
                }
            })
    }

    /**
     * Runs on the calling thread: the one use case holds one request at a time, so events sent back
     * to back must each be handed on before the next is set.
     */
    fun sendEvent(requestValues: SendDeflectedEvent.RequestValues) {
        useCaseHandler.executeImmediate(sendDeflectedEvent, requestValues) { }
    }

    /**
     * A manual redirection of the menu: to a URL, a phone number or a message ([mode]).
     */
    fun addEventDetail(mode: String, data: String?) {
        send { language, menuId -> DeflectedEventData.createManualRedirectEvent(menuId, language, mode, data) }
    }

    /**
     * A deflection of type [reason] (such as "after_hours") in [mode] (such as "voicemail").
     */
    fun recordEvent(reason: String?, mode: String) {
        send { language, menuId -> DeflectedEventData.createDeflectedEvent(language, menuId, reason, mode) }
    }

    /**
     * A deflection of type [reason] in [mode] to [subject]: the phone number the user is sent to.
     */
    fun recordEventWithSubject(reason: String?, mode: String, subject: String?) {
        send { language, menuId ->
            DeflectedEventData.createDeflectedToPhoneEvent(language, menuId, reason, mode, subject)
        }
    }

    /**
     * The call [callId] was scheduled after a deflection of [deflectionType].
     */
    fun recordCallScheduled(callId: Int, deflectionType: String?) {
        send { language, menuId -> DeflectedEventData.createCallScheduledEvent(language, menuId, callId, deflectionType) }
    }

    /**
     * A voicemail was left on the call [callId] after a deflection of [deflectionType].
     */
    fun recordVoicemailLeft(callId: Int, deflectionType: String?) {
        send { language, menuId -> DeflectedEventData.createVoicemailLeftEvent(language, menuId, callId, deflectionType) }
    }

    /**
     * An external deflection link of [type] the user opened.
     */
    fun recordExternalLink(url: String?, type: String?) {
        send { language, menuId -> DeflectedEventData.createExternalDeflectionLinkEvent(language, menuId, url, type) }
    }

    /**
     * A link the user opened in a message.
     */
    fun onLinkClicked(url: String) {
        send { language, menuId -> DeflectedEventData.createLinkClickedEvent(language, menuId, url, null) }
    }

    private fun send(event: (language: String, menuId: Int) -> DeflectedEventData) {
        refresh()
        val language = sessionId ?: return
        val menuId = menuId
        if (menuId > 0) {
            sendEvent(SendDeflectedEvent.RequestValues(DeflectedEventRequest.createFromEvents(event(language, menuId))))
        }
    }

    companion object {
        private var instance: DeflectedEventManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(
            ujetContext: UjetContext,
            useCaseHandler: UseCaseHandler,
            sendDeflectedEvent: SendDeflectedEvent,
            getSelectedMenuId: GetSelectedMenuId,
            chooseLanguage: ChooseLanguage,
            getCompany: GetCompany
        ): DeflectedEventManager {
            return instance ?: DeflectedEventManager(ujetContext, useCaseHandler, sendDeflectedEvent,
                getSelectedMenuId, chooseLanguage, getCompany).also { instance = it }
        }
    }
}
