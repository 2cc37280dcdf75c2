package co.lorbemex.android.smartaction.ui.verification

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import co.lorbemex.android.R
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.manager.SmartActionManager
import o.f_2

/**
 * Defines the biometric prompt dialog
 */
internal class BiometricDialog(
    context: Context,
    fragment: Fragment,
    callback: BiometricsVerification.BiometricCallback
) {

    val prompt: f_2
    val promptInfo: f_2.d_2

    init {
        // The prompt is given the main-thread executor taken from the supplied context.
        val executor = ContextCompat.getMainExecutor(context)
        prompt = f_2(fragment, executor, callback)
        // Title and description come from the VERIFY smart action when it sets them; otherwise the
        // bundled verification strings are used.
        promptInfo = f_2.d_2.a_2()
            .e(SmartActionManager.getTitle(SmartActionType.VERIFY)
                ?: context.getString(R.string.ujet_verification_title))
            .c(SmartActionManager.getDescription(SmartActionType.VERIFY)
                ?: context.getString(R.string.ujet_verification_description))
            .d(context.getString(R.string.ujet_common_cancel))
            .b(true)
            .a()
    }
}
