package co.lorbemex.android.data.constant

/**
 * Keys of the small key-value store kept by LocalRepository.
 */
enum class KVSType(val key: String) {
    IncomingCallCanceled("incoming_call_canceled")
}
