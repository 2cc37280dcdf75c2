package co.lorbemex.android.data.constant

/**
 * How a call is created from the phone number screen.
 */
enum class CallCreateType {
    Scheduled,
    InAppIvrCall
}
