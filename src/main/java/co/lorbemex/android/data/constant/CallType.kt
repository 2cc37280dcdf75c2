package co.lorbemex.android.data.constant

/**
 * Type of a call (`type` of a call, `call_type` in a push).
 */
enum class CallType(val value: String) {
    Scheduled("ScheduledCall"),
    Incoming("IncomingCall"),
    Phone("PhoneCall"),
    InAppIvr("InAppIvrCall");

    fun isIvr(): Boolean = this == Phone || this == InAppIvr

    fun isIvrCall(): Boolean = isIvr()

    fun isValid(): Boolean = this == Scheduled || this == Incoming

    /**
     * Only calls the SDK itself keeps running (scheduled, incoming, and in-app IVR calls, which its
     * call service follows) can be resumed.
     */
    fun isResumable(): Boolean = this == Scheduled || this == Incoming || this == InAppIvr

    companion object {
        @JvmStatic
        fun find(value: String?): CallType? = values().firstOrNull { it.value == value }

        @JvmStatic
        fun from(value: String?): CallType? = find(value)

        @JvmStatic
        fun fromValue(value: String?): CallType? = find(value)

        @JvmStatic
        fun fromString(value: String?): CallType? = find(value)
    }
}
