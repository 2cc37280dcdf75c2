/*
 * Runs a one-time identity check for the VERIFICATION smart action inside a fragment. It prefers
 * the biometric prompt and falls back to the device credential (keyguard) screen.
 * startVerification chooses the path. The inner BiometricCallback and onKeyguardResult both end in
 * sendVerificationResults on success, or in completeSmartAction plus finishVerification on cancel
 * or failure. A failed-attempt counter lives in private shared preferences and is cleared at start
 * and at finish. The authenticated flag lasts for the object's lifetime, so later
 * startVerification calls skip prompting and only finish.
 */
package co.lorbemex.android.smartaction.ui.verification

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import co.lorbemex.android.R
import co.lorbemex.android.api.request.VerifyRequest
import co.lorbemex.android.clean.presentation.psa.PsaPresenter
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.data.VerificationType
import co.lorbemex.android.smartaction.helper.SendVerificationResultsCallback
import co.lorbemex.android.smartaction.helper.SmartActionResultsDelegate
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.manager.VerificationManager
import co.lorbemex.android.smartaction.routers.SmartActionRouter
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt

/**
 * Initiates the biometric verification.
 */
class BiometricsVerification(
    private val context: Context,
    private val fragment: Fragment
) {
    /**
     * Built lazily, so the prompt and its callback exist only when the biometric path is actually
     * taken.
     */
    private val biometricDialog: BiometricDialog by lazy { createBiometricDialog(this) }
    private val verificationManager = VerificationManager(context)
    /**
     * Chosen once at construction: biometrics when available, otherwise keyguard when a credential
     * intent exists, otherwise NONE.
     */
    private val verificationType = when {
        verificationManager.isBiometricAvailable() -> VerificationType.BIOMETRICS
        verificationManager.createCredentialIntent() != null -> VerificationType.KEYGUARD
        else -> VerificationType.NONE
    }
    /**
     * Registered in the constructor, so this object must be created before the fragment is
     * started, as the Activity Result API requires; results go to onKeyguardResult.
     */
    private val keyguardLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onKeyguardResult(this, it)
    }
    /**
     * Holds only the failed_count counter, so clearing it resets the biometric attempt count.
     */
    private val prefs = context.getSharedPreferences(
        "co.lorbemex.android.verification",
        Context.MODE_PRIVATE
    )

    /**
     * Once true, startVerification finishes immediately instead of prompting again.
     */
    var authenticated = false
    var verificationInProgress = false
      private set

    /**
     * Starts the verification
     */
    fun startVerification() {
        if (!authenticated) {
            Logger.debug("Start biometrics")
            verificationInProgress = true
            // Clear the verification state
            prefs.edit().clear().apply()
            // Biometrics are used only when detected at construction and fewer than one failure is
            // recorded; otherwise the keyguard screen is launched if the device offers one.
            if (verificationType == VerificationType.BIOMETRICS &&
                prefs.getInt("failed_count", 0) < 1
            ) {
                with(biometricDialog) {
                    prompt.authenticate(promptInfo)
                }
            } else if (verificationManager.createCredentialIntent() != null) {
                verificationManager.createCredentialIntent()?.let { keyguardLauncher.launch(it) }
            } else {
                // With neither method, only a toast is shown, and verificationInProgress stays
                // true until finishVerification runs.
                Toast.makeText(
                    context, R.string.ujet_verification_no_verification_method_android,
                    Toast.LENGTH_LONG
                ).show()
                Logger.warn("No identification method available")
            }
        } else {
            finishVerification()
        }
    }

    /**
     * Called to send the verification results to the backend.
     */
    fun sendVerificationResults() {
        Logger.debug("Sending biometrics verification")
        val callback = SmartActionManager.resultCallback
        val localRepository = SmartActionResultsDelegate.localRepository
        val call = localRepository.ongoingCommunication
        // Without an ongoing communication, the result is recorded through the delegate and the
        // VERIFICATION action is completed locally; with one, the API is told that communication
        // is verified.
        if (call == null) {
            with(SmartActionResultsDelegate) {
                sendVerification()
                completeAction(SmartActionType.VERIFICATION, null, callback as PsaPresenter?)
            }
        } else {
            val smartActionId = localRepository.ongoingSmartActionId
            // A non-positive smart action id is sent as null: for example, 0 becomes null while 42
            // is passed through.
            SmartActionResultsDelegate.apiManager.also { api ->
                api.verifyCall(call.communicationType, call.id,
                        VerifyRequest(smartActionId.takeIf { it > 0 }),
                        SendVerificationResultsCallback())
            }
        }
        // Runs on both paths, closing the flow right after the result is handed off.
        finishVerification()
    }

    fun finishVerification() {
        // Clear the verification state
        prefs.edit().clear().apply()
        verificationInProgress = false
        // If the fragment is detached there is no activity, so the state is reset but the smart
        // action is not cleared from the router.
        val activity = fragment.activity ?: return
        SmartActionRouter.clearSmartAction(activity)
    }

    /**
     * Defines the result callback methods
     */
    inner class BiometricCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            // Only cancel and lockout are handled; any other error code leaves the flow in
            // progress.
            when (errorCode) {
                BiometricPrompt.ERROR_NEGATIVE_BUTTON, // Canceled
                BiometricPrompt.ERROR_USER_CANCELED -> { // User canceled
                    Logger.warn("Biometrics canceled")
                    SmartActionManager.completeSmartAction("verification")
                    finishVerification()
                }
                // Lockout falls back to the device credential when one is available, otherwise it
                // shows the system's error text.
                BiometricPrompt.ERROR_LOCKOUT -> {
                    // Failed too often
                    Logger.warn("$errString")
                    if (verificationManager.createCredentialIntent() != null) {
                        verificationManager.createCredentialIntent()?.let { keyguardLauncher.launch(it) }
                    } else {
                        Toast.makeText(
                            context, "$errString",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            // The counter starts at 0 after startVerification clears it. The first failure makes
            // it 1 and nothing happens; the second makes it 2 and the keyguard screen is launched.
            incrementFailedCount(this@BiometricsVerification)
            val failCount = prefs.getInt("failed_count", 0)
            if (failCount > 1) {
                if (verificationManager.createCredentialIntent() != null) {
                    verificationManager.createCredentialIntent()?.let { keyguardLauncher.launch(it) }
                } else {
                    Logger.warn("Failed biometric verification")
                }
            }
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            // Success is marked before sending, so a later startVerification only finishes.
            authenticated = true
            Logger.info("Biometric verification successful")
            sendVerificationResults()
        }
    }

    companion object {

        /**
         * apply() updates the in-memory value at once, so the getInt that follows in
         * onAuthenticationFailed already sees the new count.
         */
        private fun incrementFailedCount(verification: BiometricsVerification) {
            val failCount = verification.prefs.getInt("failed_count", 0)
            verification.prefs.edit()
                .putInt("failed_count", failCount + 1)
                .apply()
        }

        private fun createBiometricDialog(verification: BiometricsVerification): BiometricDialog {
            return BiometricDialog(
                verification.context,
                verification.fragment,
                verification.BiometricCallback()
            )
        }

        /**
         * Any result other than RESULT_OK, including the user backing out, counts as failure and
         * completes the action without sending a result.
         */
        private fun onKeyguardResult(verification: BiometricsVerification, it: ActivityResult) {
            if (it.resultCode == Activity.RESULT_OK) {
                Logger.debug("onKeyguardResult")
                verification.authenticated = true
                verification.sendVerificationResults()
            } else {
                Logger.warn("Failed keyguard identification")
                SmartActionManager.completeSmartAction("verification")
                verification.finishVerification()
            }
        }
    }
}
