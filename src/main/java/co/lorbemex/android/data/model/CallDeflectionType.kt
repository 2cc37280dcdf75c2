package co.lorbemex.android.data.model

/**
 * Where a call waiting in queue can be deflected to.
 */
enum class CallDeflectionType {
    SCHEDULED_CALL,
    EMAIL,
    VOICEMAIL,
    PHONE
}
