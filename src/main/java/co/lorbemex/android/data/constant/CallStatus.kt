package co.lorbemex.android.data.constant

/**
 * Status of a call as the server names it (`status` of a call, `call_<status>` in a push).
 * [order] follows the life of a call: the polling period grows once a call is connected (6).
 */
enum class CallStatus(val value: String, val order: Int) {
    Scheduled("scheduled", 0),
    Queued("queued", 1),
    Unassigned("unassigned", 2),
    VaAssigned("va_assigned", 3),
    Assigned("assigned", 4),
    Connecting("connecting", 5),
    Connected("connected", 6),
    VaConnected("va_connected", 7),
    Switching("switching", 8),
    Recovered("recovered", 9),
    Voicemail("voicemail", 10),
    VoicemailRecorded("voicemail_recorded", 11),
    VoicemailTranscribe("voicemail_transcribe", 12),
    VoicemailReceived("voicemail_received", 13),
    VoicemailRead("voicemail_read", 14),
    Finished("finished", 15),
    Failed("failed", 16);

    val str: String
        get() = value

    val isEnded: Boolean
        get() = this == Finished || this == Failed || this == VoicemailReceived || this == VoicemailRead

    val isFinished: Boolean
        get() = isEnded

    fun isActive(): Boolean = !isEnded

    companion object {
        @JvmStatic
        fun find(value: String?): CallStatus? = values().firstOrNull { it.value == value }

        @JvmStatic
        fun from(value: String?): CallStatus? = find(value)

        @JvmStatic
        fun fromString(value: String?): CallStatus? = find(value)
    }
}
