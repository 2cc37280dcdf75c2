package co.lorbemex.android.data.constant

/**
 * State of an incoming call screen, passed in intents.
 */
enum class IncomingCallState {
    CONNECTING,
    CANCELED,
    CallAccepted,
    CallDeclined
}
