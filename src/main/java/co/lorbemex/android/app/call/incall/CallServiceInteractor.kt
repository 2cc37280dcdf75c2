/*
 * Declares the call actions an in-call screen can request. The two toggles return a Boolean
 * result.
 */
package co.lorbemex.android.app.call.incall

/**
 * Controller to manage call.
 */
interface CallServiceInteractor {
    fun cancelCall(message: String?)

    fun toggleMute(): Boolean

    fun toggleSpeaker(): Boolean

    fun escalateCall()

    fun sendRating()
}
