package co.lorbemex.android.smartaction.manager

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent

import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.smartaction.helper.BiometricHelper

class VerificationManager(private val context: Context) {

    fun isBiometricAvailable(): Boolean {
        Logger.d("Available biometric type is: ${BiometricHelper.getBiometricType(context).name}")
        return BiometricHelper.isBiometricAvailable(context)
    }

    /**
     * Get the intent to launch a user's existing lock patterns or other
     * device credential (e.g. PIN/password).
     */
    fun createCredentialIntent(): Intent? {
        // createConfirmDeviceCredentialIntent returns null when the device has no secure lock
        // screen. Null title and description fall back to the system defaults.
        val manager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return manager.createConfirmDeviceCredentialIntent(null, null)
    }
}
