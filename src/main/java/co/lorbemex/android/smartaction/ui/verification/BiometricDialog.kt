/*
 * Builds the system biometric prompt and its display settings for the verification flow. Results
 * go to the given callback on the main thread, and the owner shows the prompt by calling
 * prompt.authenticate(promptInfo).
 */
package co.lorbemex.android.smartaction.ui.verification

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import co.lorbemex.android.R
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.manager.SmartActionManager
import androidx.biometric.BiometricPrompt

/**
 * Defines the biometric prompt dialog
 */
internal class BiometricDialog(
    context: Context,
    fragment: Fragment,
    callback: BiometricsVerification.BiometricCallback
) {

    val prompt: BiometricPrompt
    val promptInfo: BiometricPrompt.PromptInfo

    init {
        val executor = ContextCompat.getMainExecutor(context)
        prompt = BiometricPrompt(fragment, executor, callback)
        // Title and description come from the VERIFICATION smart action when it sets them;
        // otherwise the bundled verification strings are used.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(SmartActionManager.getSmartActionTitle(SmartActionType.VERIFICATION)
                ?: context.getString(R.string.ujet_verification_title))
            .setDescription(SmartActionManager.getSmartActionMessage(SmartActionType.VERIFICATION)
                ?: context.getString(R.string.ujet_verification_description))
            .setNegativeButtonText(context.getString(R.string.ujet_common_cancel))
            .setConfirmationRequired(true)
            .build()
    }
}
