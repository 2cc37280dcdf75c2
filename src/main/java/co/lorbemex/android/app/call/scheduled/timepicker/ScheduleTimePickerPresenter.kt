package co.lorbemex.android.app.call.scheduled.timepicker

import android.content.Context
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.constant.HttpMethod
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.api.lib.TaskCallbackWrapper
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.common.TaskCallback
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.libs.logger.Logger

/**
 * Loads the times a call can be scheduled at for the selected menu,
 * GET menus/{menuId}/time_slots?lang=, and shows them in the picker. Slots restored from a saved
 * state are shown without loading them again.
 */
internal class ScheduleTimePickerPresenter(
    private val context: Context,
    private val ujetContext: UjetContext,
    private val apiManager: ApiManager,
    private val localRepository: LocalRepository,
    val view: ScheduleTimePickerContract.View,
    private val useCaseHandler: UseCaseHandler,
    private val getSelectedMenuId: GetSelectedMenuId,
    private val chooseLanguage: ChooseLanguage,
    timeSlots: Array<String>,
    var selectedPosition: Int
) : ScheduleTimePickerContract.Presenter {

    /**
     * The slots shown in the picker, as server time strings; null until they are loaded.
     */
    var timeSlots: Array<String>? = timeSlots.takeIf { it.isNotEmpty() }
        private set

    /**
     * False after stop(), so a late answer no longer reaches the view.
     */
    private var started = false

    fun start() {
        started = true
        val slots = timeSlots
        if (slots != null) {
            showTimeSlots(slots)
            return
        }

        if (view.isActive) {
            view.showLoading()
        }
        useCaseHandler.execute(
            getSelectedMenuId,
            GetSelectedMenuId.RequestValues(ujetContext.menuKey),
            object : UseCase.UseCaseCallback<GetSelectedMenuId.ResponseValue> {
                override fun onSuccess(response: GetSelectedMenuId.ResponseValue) {
                    chooseLanguage(response.menuId)
                }

                // Without a selected menu the menus changed: tell the user and start over.
                override fun onError() {
                    Logger.w("Couldn't get the selected menu id")
                    if (started && view.isActive) {
                        view.showMenuUpdated()
                        view.showError()
                    }
                }
            })
    }

    fun stop() {
        started = false
    }

    /**
     * Leaving the time picker ends the flow, so the rating is offered when possible.
     */
    fun onBackPressed() {
        stop()

        val rateRepository = localRepository.rateRepository
        if (!rateRepository.isRatePossible || !view.isActive) {
            return
        }
        if (rateRepository.ratedCommunication?.isSurveyEnabled() == true) {
            rateRepository.setRatePossible(false)
            rateRepository.markSurveyUnanswered()
            view.showSurvey()
        } else if (rateRepository.canRate()) {
            view.showCsat()
        }
    }

    private fun chooseLanguage(menuId: Int) {
        useCaseHandler.execute(
            chooseLanguage,
            ChooseLanguage.RequestValues(),
            object : UseCase.UseCaseCallback<ChooseLanguage.ResponseValue> {
                override fun onSuccess(response: ChooseLanguage.ResponseValue) {
                    loadTimeSlots(menuId, response.languageCode)
                }

                override fun onError() {
                    loadTimeSlots(menuId, null)
                }
            })
    }

    private fun loadTimeSlots(menuId: Int, language: String?) {
        val httpRequest = HttpRequest.Builder(apiManager.domain, TIME_SLOTS, HttpMethod.Get)
            .addPathParam("menuId", menuId)
            .addQueryParam("lang", language)
            .build()
        apiManager.runner.enqueue(
            httpRequest,
            Array<String>::class.java,
            TaskCallbackWrapper(object : TaskCallback<Array<String>> {
                override fun onTaskSuccess(slots: Array<String>) {
                    if (slots.isEmpty()) {
                        Logger.w("No time slots for menu %d", menuId)
                        showLoadError()
                        return
                    }
                    timeSlots = slots
                    if (selectedPosition >= slots.size) {
                        selectedPosition = 0
                    }
                    showTimeSlots(slots)
                }

                override fun onTaskFailure() {
                    Logger.w("Failed to get time slots for menu %d", menuId)
                    showLoadError()
                }
            })
        )
    }

    private fun showTimeSlots(slots: Array<String>) {
        if (started && view.isActive) {
            view.showTimeSlots(slots, selectedPosition)
            // Enables the next button now that there is a slot to pick.
            view.enableNext()
        }
    }

    private fun showLoadError() {
        if (started && view.isActive) {
            // Shows the error text in place of the picker.
            view.showLoadError()
        }
    }

    companion object {
        private const val TIME_SLOTS = "menus/{menuId}/time_slots"
    }
}
