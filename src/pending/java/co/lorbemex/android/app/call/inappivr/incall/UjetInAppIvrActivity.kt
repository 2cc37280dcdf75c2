package co.lorbemex.android.app.call.inappivr.incall

import android.os.Bundle

import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.common.util.WebViewUtil
import co.lorbemex.android.libs.logger.Logger

/**
 * Ujet in-app IVR call activity.
 */
class UjetInAppIvrActivity : UjetBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragmentManager = supportFragmentManager
        // Show the dialog only when none with this tag exists, so that activity recreation does
        // not stack a second copy over the restored one.
        if (fragmentManager.findFragmentByTag("InAppIvrCallDialogFragment") == null) {
            InAppIvrCallDialogFragment().show(
                fragmentManager,
                "InAppIvrCallDialogFragment"
            )
        }
    }

    override fun setUpLayout() {
        if (WebViewUtil.isWebViewDisabled(applicationContext)) {
            Logger.warn("Web view is disabled")
            WebViewUtil.handleWebViewDisabled(applicationContext)
        }
    }

    companion object {
        private const val DEFAULT_VALUE = 0
    }
}
