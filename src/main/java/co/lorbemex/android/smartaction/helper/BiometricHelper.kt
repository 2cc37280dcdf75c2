package co.lorbemex.android.smartaction.helper

import android.content.Context
import android.content.pm.PackageManager
import androidx.biometric.BiometricManager

/**
 * Tells which biometric hardware the device has and whether it can be used to authenticate.
 */
internal object BiometricHelper {

    enum class BiometricType {
        FINGERPRINT,
        FACE,
        IRIS,
        NONE
    }

    /**
     * The kind of biometric sensor on the device, or NONE when biometrics cannot be used.
     */
    fun getBiometricType(context: Context): BiometricType {
        val packageManager = context.packageManager
        return when {
            !isBiometricAvailable(context) -> BiometricType.NONE
            packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) -> BiometricType.FINGERPRINT
            packageManager.hasSystemFeature(PackageManager.FEATURE_FACE) -> BiometricType.FACE
            packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS) -> BiometricType.IRIS
            else -> BiometricType.NONE
        }
    }

    /**
     * True when biometric hardware is present and the user has enrolled a biometric.
     */
    fun isBiometricAvailable(context: Context): Boolean =
        BiometricManager.from(context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
}
