package co.lorbemex.android.data.constant

/**
 * Call push types (`ujet_noti_type`) that carry a call type.
 */
enum class CallPushType(val value: String) {
    CallConnected("connect_call");

    companion object {
        @JvmStatic
        fun fromValue(value: String?): CallPushType? = values().firstOrNull { it.value == value }
    }
}
