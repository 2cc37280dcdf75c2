package co.lorbemex.android.app.call.phonenumber.callCreate

import java.util.Date

/**
 * Creates the call that the phone number input screen was opened for.
 */
internal interface CallCreateDelegate {

    /**
     * Loads what the call creation needs, once the screen is shown.
     */
    fun initialize()

    /**
     * Creates the call.
     *
     * @param phoneNumber The end user's number, as "+<calling code> <national number>"; null when
     * the user skipped entering it
     * @param label The deflection type that led to this call, nullable
     * @param scheduledDate The time for a scheduled call, nullable
     */
    fun createCall(phoneNumber: String?, label: String?, scheduledDate: Date?)
}
