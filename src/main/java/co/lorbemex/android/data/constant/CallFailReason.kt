/*
 * Maps the server's fail_reason strings to constants; from gives null for null or any unknown
 * string, and isVoipError groups the two VoIP provider failures.
 */
package co.lorbemex.android.data.constant

/**
 * `fail_reason` of a call.
 */
enum class CallFailReason(val value: String) {
    EndUserCanceled("end_user_canceled"),
    EndUserAbandoned("end_user_abandoned"),
    EndUserRejected("end_user_rejected"),
    EndUserPhoneDenied("end_user_phone_denied"),
    VoipTwilioError("voip_twilio_error"),
    VoipNexmoError("voip_nexmo_error");

    fun isVoipError(): Boolean = this == VoipTwilioError || this == VoipNexmoError

    companion object {
        /**
         * Matching is an exact, case-sensitive comparison with each value.
         */
        @JvmStatic
        fun from(value: String?): CallFailReason? = values().firstOrNull { it.value == value }
    }
}
