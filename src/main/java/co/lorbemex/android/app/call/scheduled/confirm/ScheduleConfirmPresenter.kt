/*
 * Presenter for the schedule confirmation dialog. It reads the current call once when built,
 * parses its scheduledAt string and passes the Date to the view. When no time is set, it closes
 * the view and goes straight to the rating check, which opens at most one follow-up screen.
 */
package co.lorbemex.android.app.call.scheduled.confirm

import co.lorbemex.android.commons.util.TimeUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.model.Call

class ScheduleConfirmPresenter(
    private val repository: LocalRepository,
    val view: ScheduleConfirmContract.View
) : ScheduleConfirmContract.Presenter {
    /**
     * Read only at construction, so a call stored in the repository later is not seen.
     */
    private val call: Call? = repository.call

    fun loadScheduledTime() {
        if (view.isActive.not()) return

        val scheduledDate = call?.scheduledAt
        // A null or empty time skips parsing; the view is closed and may be replaced by a rating
        // screen.
        if (scheduledDate.isNullOrEmpty()) {
            view.closeActivity()
            checkRatePrompt()
            return
        }

        // Parse the scheduled time string
        TimeUtil.parseTime(scheduledDate)?.let {
            // Only a successfully parsed time reaches the view; a failed parse leaves the
            // description unchanged.
            view.showScheduledTime(it)
        }
    }

    fun checkRatePrompt() {
        val repository = repository.rateRepository
        if (repository.isRatePossible) {
            val ratedCommunication = repository.ratedCommunication
            // The survey takes priority: rating is first marked as no longer possible, then the
            // survey opens. CSAT is reached only when the survey is not enabled and canRate holds.
            if (ratedCommunication?.isSurveyEnabled() == true) {
                repository.setRatePossible(false)
                repository.markSurveyUnanswered()
                view.openSurvey()
                return
            }
            if (repository.canRate())
                view.openCsat()
        }
    }
}
