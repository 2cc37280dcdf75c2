package co.lorbemex.android.smartaction.data

/**
 * How the user's identity is verified: biometrics, the device lock screen credential, or neither.
 */
enum class VerificationType {
    BIOMETRICS,
    KEYGUARD,
    NONE
}
