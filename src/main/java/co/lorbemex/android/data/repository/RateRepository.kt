package co.lorbemex.android.data.repository

import android.content.SharedPreferences
import co.lorbemex.android.api.request.SurveyRequest
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.data.model.Chat
import co.lorbemex.android.data.model.Communication

/**
 * Holds the state of the rating flow in the given preferences. A call and a chat are stored as
 * JSON under separate keys, and each save or update method removes the other key, so normally only
 * one is present.
 */
class RateRepository(
    val preferences: SharedPreferences,
    val uson: Uson
) {

    companion object {
        /** Last rated call */
        private const val KEY_RATE_CALL = "co.lorbemex.android.rate.call"

        /** Last rated chat */
        private const val KEY_RATE_CHAT = "co.lorbemex.android.rate.chat"

        /** Is rate possible */
        private const val KEY_RATE_POSSIBLE = "co.lorbemex.android.rate.possible"

        /** Has rated already */
        private const val KEY_ALREADY_RATED = "co.lorbemex.android.rate.already_rate"

        /** Last received rating */
        private const val KEY_RATING = "co.lorbemex.android.rate.rating"

        /** Received feedback */
        private const val KEY_FEEDBACK = "co.lorbemex.android.rate.feedback"

        /** Flag indicating there is an unanswered survey */
        private const val KEY_SURVEY_UNANSWERED = "co.lorbemex.android.survey.unanswered"

        /** Survey answers to send */
        private const val KEY_SURVEY_ANSWERS = "co.lorbemex.android.survey.answers"

        /** Sign off text */
        private const val KEY_SIGN_OFF_TEXT = "co.lorbemex.android.survey.sign_off_text"

        /** Flag indicating post session is required */
        private const val KEY_POST_SESSION_REQUIRED = "co.lorbemex.android.post_session.required"

        /** Flag indicating opt in is required */
        private const val KEY_OPT_IN_REQUIRED = "co.lorbemex.android.post_session.opt_in_required"

        /** Id of the survey whose answers wait to be sent */
        private const val KEY_SURVEY_ID = "co.lorbemex.android.survey.id"
    }

    /**
     * The latest rated [Call] or [Chat], see [getRatedCommunication].
     */
    val communication: Communication?
        get() = getRatedCommunication()

    val lastCommunication: Communication?
        get() = getRatedCommunication()

    @get:JvmName("ratedCommunicationValue")
    val ratedCommunication: Communication?
        get() = getRatedCommunication()

    /**
     * True while the last session may still be rated.
     */
    val isRatePossible: Boolean
        get() = preferences.getBoolean(KEY_RATE_POSSIBLE, false)

    /**
     * @return If a rating of the last session is still to be given
     */
    fun hasPendingRating(): Boolean = canRate()

    /**
     * @return If the rated communication asks for a rating
     */
    fun isRatingEnabled(): Boolean = getRatedCommunication()?.isRatingEnabled == true

    /**
     * Forgets the rated call or chat.
     */
    fun clearCommunication() {
        preferences.edit()
            .remove(KEY_RATE_CALL)
            .remove(KEY_RATE_CHAT)
            .apply()
    }

    /**
     * @return If the customer can rate
     */
    fun canRate(): Boolean {
        // Check rate is possible
        val canRatePossible = preferences.getBoolean(KEY_RATE_POSSIBLE, false)
        // A missing key reads as false, so nothing can be rated until saveCall or saveChat sets
        // this flag.
        if (!canRatePossible) {
            return false
        }

        // Check already rated
        val hasAlreadyRated = preferences.getBoolean(KEY_ALREADY_RATED, false)
        // saveCall, saveChat and clearRateState remove this flag, so each newly saved session
        // starts unrated.
        if (hasAlreadyRated) {
            return false
        }

        // Check has call or chat with an enabled setting
        val communication = getRatedCommunication()
        // Also false when nothing is stored. The chained result counts only when it is exactly
        // true, so null at either step blocks rating.
        return communication != null && communication.isRatingEnabled
    }

    /**
     * @return The latest [Call] or [Chat] instance
     */
    fun getRatedCommunication(): Communication? {
        // A stored call wins over a stored chat.
        val call = uson.fromJson(preferences.getString(KEY_RATE_CALL, null), Call::class.java)
        if (call != null) {
            return call
        }

        return uson.fromJson(preferences.getString(KEY_RATE_CHAT, null), Chat::class.java)
    }

    /**
     * Mark survey as not answered
     */
    fun markSurveyUnanswered() {
        // apply() writes to disk asynchronously, but later reads through the same preferences
        // object see the value at once.
        preferences.edit()
            .putBoolean(KEY_SURVEY_UNANSWERED, true)
            .apply()
    }

    /**
     * @param feedback The feedback text
     */
    fun setFeedback(feedback: String?) {
        preferences.edit().putString(KEY_FEEDBACK, feedback).apply()
    }

    /**
     * @param possible If the rate should be possible
     */
    fun setRatePossible(possible: Boolean) {
        preferences.edit().putBoolean(KEY_RATE_POSSIBLE, possible).apply()
    }

    fun setShouldRate(possible: Boolean) = setRatePossible(possible)

    fun setRatable(possible: Boolean) = setRatePossible(possible)

    /**
     * Writes the rate state to disk now.
     */
    fun save() {
        preferences.edit().commit()
    }

    /**
     * @param key The preference key to remove
     */
    fun delete(key: String) {
        preferences.edit().remove(key).apply()
    }

    /**
     * @param required If opt in should be required for this session
     */
    fun setOptInRequired(required: Boolean) {
        preferences.edit().putBoolean(KEY_OPT_IN_REQUIRED, required).apply()
    }

    /**
     * @param call The call instance to save
     */
    fun saveCall(call: Call?) {
        // Within one editor, the later put replaces the earlier remove of the same key, so the
        // flag ends up true. Dropping the chat and the rated flag starts a fresh rating for this
        // call.
        preferences.edit()
            .remove(KEY_RATE_CHAT)
            .remove(KEY_RATE_POSSIBLE)
            .remove(KEY_ALREADY_RATED)
            .putBoolean(KEY_RATE_POSSIBLE, true)
            .putString(KEY_RATE_CALL, uson.toJson(call, Call::class.java))
            .apply()
    }

    /**
     * A connected call can be rated: it is saved as the session to rate.
     */
    fun markConnected(call: Call?) = saveCall(call)

    /**
     * @param required If post session is required for this session
     */
    fun setPostSessionRequired(required: Boolean) {
        preferences.edit().putBoolean(KEY_POST_SESSION_REQUIRED, required).apply()
    }

    /**
     * @param chat The chat instance to save
     */
    fun saveChat(chat: Chat?) {
        preferences.edit()
            .remove(KEY_RATE_CALL)
            .remove(KEY_RATE_POSSIBLE)
            .remove(KEY_ALREADY_RATED)
            .putBoolean(KEY_RATE_POSSIBLE, true)
            .putString(KEY_RATE_CHAT, uson.toJson(chat, Chat::class.java))
            .apply()
    }

    /**
     * @param text The sign off text
     */
    fun setSignOffText(text: String?) {
        preferences.edit().putString(KEY_SIGN_OFF_TEXT, text).apply()
    }

    /**
     * @param rating The rating value
     */
    fun setRating(rating: Int) {
        preferences.edit().putInt(KEY_RATING, rating).apply()
    }

    /**
     * @param call The call instance to save
     */
    fun updateCall(call: Call?) {
        // Unlike saveCall, this keeps the rate-possible and already-rated flags. Refreshing the
        // stored call therefore does not reopen rating.
        preferences.edit()
            .remove(KEY_RATE_CHAT)
            .putString(KEY_RATE_CALL, uson.toJson(call, Call::class.java))
            .apply()
    }

    fun update(call: Call?) = updateCall(call)

    fun saveSurvey(surveyRequest: SurveyRequest?) = saveSurveyAnswers(surveyRequest)

    /**
     * @param surveyId Id of the survey the saved answers belong to
     */
    fun saveSurveyId(surveyId: Int) {
        preferences.edit().putInt(KEY_SURVEY_ID, surveyId).apply()
    }

    /**
     * @param surveyRequest The survey request instance to save for later
     */
    fun saveSurveyAnswers(surveyRequest: SurveyRequest?) {
        preferences.edit()
            .putString(KEY_SURVEY_ANSWERS, uson.toJson(surveyRequest, SurveyRequest::class.java))
            .apply()
    }

    /**
     * @param chat The chat instance to update
     */
    fun updateChat(chat: Chat?) {
        // Unlike saveChat, this keeps the rate-possible and already-rated flags as they are.
        preferences.edit()
            .remove(KEY_RATE_CALL)
            .putString(KEY_RATE_CHAT, uson.toJson(chat, Chat::class.java))
            .apply()
    }

    fun clear() = clearRateState()

    /**
     * Clear local states for rate flow
     */
    fun clearRateState() {
        // KEY_RATING and KEY_FEEDBACK are left in place.
        preferences.edit()
            .remove(KEY_RATE_CALL)
            .remove(KEY_RATE_CHAT)
            .remove(KEY_RATE_POSSIBLE)
            .remove(KEY_ALREADY_RATED)
            .remove(KEY_SURVEY_UNANSWERED)
            .remove(KEY_SURVEY_ANSWERS)
            .remove(KEY_SIGN_OFF_TEXT)
            .remove(KEY_POST_SESSION_REQUIRED)
            .remove(KEY_OPT_IN_REQUIRED)
            .remove(KEY_SURVEY_ID)
            .apply()
    }
}
