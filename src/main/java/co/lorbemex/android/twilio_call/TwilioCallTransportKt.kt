@file:JvmName("TwilioCallTransportKt")

package co.lorbemex.android.twilio_call

import co.lorbemex.android.modulemanager.entrypoints.call.FailureReason

// Maps a Twilio Voice error code to a call failure reason
internal fun Int.toFailureReason(): FailureReason = when (this) {
    // Codes that are not listed map to UNKNOWN_FAILURE.
    31009 -> FailureReason.TRANSPORT_FAILURE
    31005 -> FailureReason.CONNECTION_FAILURE
    31000,
    31001,
    31002,
    31003 -> FailureReason.GENERIC_FAILURE
    else -> FailureReason.UNKNOWN_FAILURE
}
