/*
 * Schedules a server call to the end user's number. createCall checks the number and time, looks
 * up the selected menu, picks a language, then posts a CallCreateRequest to the calls API. Each
 * step starts inside the success callback of the one before, so the request only goes out once a
 * menu id is known. A failed menu lookup or a failed request ends the flow with the create-error
 * message. A failed language choice still sends the request, with no language.
 */
package co.lorbemex.android.app.call.phonenumber.callCreate

import android.content.Context
import co.lorbemex.android.R
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.CreateCallCallback
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.TaskCallbackWrapper
import co.lorbemex.android.api.request.CallCreateRequest
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputContract
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.common.util.RecordingPermissionUtils
import co.lorbemex.android.commons.util.TimeUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.constant.CallType
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.libs.logger.Logger
import java.util.Date

/**
 * Scheduled call: the server calls the end user's number at the chosen time. The created call is
 * kept as the current call and the confirmation is shown.
 *
 * @param defaultNumber The number to use when the user gives none
 */
internal class ScheduledCallCreateDelegate(
    private val context: Context,
    private val ujetContext: UjetContext,
    private val apiManager: ApiManager,
    private val localRepository: LocalRepository,
    private val view: PhoneNumberInputContract.View,
    private val useCaseHandler: UseCaseHandler,
    private val chooseLanguage: ChooseLanguage,
    private val getSelectedMenuId: GetSelectedMenuId,
    private val defaultNumber: String?
) : CallCreateDelegate {

    /**
     * Nothing has to be loaded before a scheduled call is created.
     */
    override fun initialize() {
    }

    override fun createCall(phoneNumber: String?, label: String?, scheduledDate: Date?) {
        // Only null falls back to defaultNumber. A user-given empty string stays empty and is
        // rejected by the check below, even when defaultNumber is set.
        val number = phoneNumber ?: defaultNumber
        // A scheduled call needs both a number and a time. The interface lets scheduledDate be
        // null, so a missing time is caught here rather than later in requestCall.
        if (number.isNullOrEmpty() || scheduledDate == null) {
            Logger.w("No phone number or time to schedule a call")
            showCreateError()
            return
        }

        // The menu id comes from the menu key in UjetContext. Without it no request is built,
        // since CallCreateRequest needs a menuId.
        useCaseHandler.execute(
            getSelectedMenuId,
            GetSelectedMenuId.RequestValues(ujetContext.menuKey),
            object : UseCase.UseCaseCallback<GetSelectedMenuId.ResponseValue> {
                override fun onSuccess(response: GetSelectedMenuId.ResponseValue) {
                    chooseLanguage(response.menuId, number, label, scheduledDate)
                }

                override fun onError() {
                    Logger.w("Couldn't get the selected menu id")
                    showCreateError()
                }
            })
    }

    private fun chooseLanguage(menuId: Int, phoneNumber: String, label: String?, scheduledDate: Date) {
        useCaseHandler.execute(
            chooseLanguage,
            ChooseLanguage.RequestValues(),
            object : UseCase.UseCaseCallback<ChooseLanguage.ResponseValue> {
                override fun onSuccess(response: ChooseLanguage.ResponseValue) {
                    requestCall(menuId, phoneNumber, label, scheduledDate, response.languageCode)
                }

                override fun onError() {
                    // The language is optional, so a failure here still creates the call, with a
                    // null language.
                    requestCall(menuId, phoneNumber, label, scheduledDate, null)
                }
            })
    }

    private fun requestCall(
        menuId: Int,
        phoneNumber: String,
        label: String?,
        scheduledDate: Date,
        language: String?
    ) {
        // The top-level phoneNumber holds the number that was already checked as non-empty.
        // Everything else goes on the nested call object.
        val request = CallCreateRequest().apply {
            this.phoneNumber = phoneNumber
            call.menuId = menuId
            call.callType = CallType.Scheduled.value
            call.language = language
            // The Date is turned into the string the server expects through TimeUtil.
            call.scheduledAt = TimeUtil.getUjetServerFormat(scheduledDate)
            // Ties the call to the host's ticket when UjetContext has one.
            call.ticketId = ujetContext.ticketId
            // The recording permission saved on this device is sent with the call.
            call.recordingPermission = RecordingPermissionUtils.loadRecordingStatus(context)
        }
        Logger.d("Schedule a call: %s", request)

        val httpRequest = HttpRequest.Builder(apiManager.domain, ApiManager.APIs.CALLS, HttpMethod.Post)
            .setJsonBody(apiManager.serializer.serialize(request))
            .addHeader("Content-Type", "application/json; charset=UTF-8")
            .build()
        val callback = TaskCallbackWrapper(object : TaskCallback<Call> {
            override fun onTaskSuccess(call: Call) {
                // The call is stored before the isActive check. So it becomes the current call
                // even if the screen closed while the request ran.
                localRepository.call = call
                if (view.isActive) {
                    // Records the scheduled call as a deflected event and shows the confirmation.
                    view.showHealthCheckError(call.id, label)
                }
            }

            override fun onTaskFailure() {
                showCreateError()
            }
        })
        apiManager.runner.enqueue(
            httpRequest,
            Call::class.java,
            CreateCallCallback(apiManager, callback, request, callback)
        )
    }

    /**
     * Touches the view only while it is active, so an error that arrives after the screen closed
     * is dropped.
     */
    private fun showCreateError() {
        if (view.isActive) {
            view.hideLoading()
            view.showMessage(context.getString(R.string.ujet_error_call_create_fail_android))
        }
    }
}
