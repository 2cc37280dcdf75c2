/*
 * Hosts the in-app IVR call dialog. onCreate shows InAppIvrCallDialogFragment under a fixed tag
 * only when the manager holds no fragment with that tag, so a recreated activity keeps its
 * restored dialog instead of stacking a second one. setUpLayout checks whether WebView is disabled
 * and, if so, logs it and hands off to WebViewUtil.
 */
package co.lorbemex.android.app.call.inappivr.incall

import android.content.Context
import android.content.Intent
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

        /**
         * Opens the screen of the running in-app IVR call. REORDER_TO_FRONT brings a running
         * instance forward.
         */
        fun startInAppIvrCall(context: Context) {
            val intent = Intent(context, UjetInAppIvrActivity::class.java)
            // NEW_TASK lets a non-activity context, such as a service or the application, start
            // this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(intent)
        }
    }
}
