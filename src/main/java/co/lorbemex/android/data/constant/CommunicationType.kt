package co.lorbemex.android.data.constant

/**
 * Kind of communication a smart action or co-browse session belongs to (`comm_class` in a push).
 */
enum class CommunicationType(val value: String) {
    Chat("chat"),
    Call("call"),
    Voice("voice"),
    IncomingCall("incoming_call");

    companion object {
        @JvmStatic
        fun fromValue(value: String?): CommunicationType? =
            values().firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
