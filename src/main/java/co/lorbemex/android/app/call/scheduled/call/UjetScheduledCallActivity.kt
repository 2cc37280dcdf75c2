/*
 * Hosts ScheduledCallDialogFragment. When the fragment reports the call cleared or connected, the
 * activity finishes and restarts UjetActivity with the extras it was launched with.
 */
package co.lorbemex.android.app.call.scheduled.call

import android.os.Bundle

import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.common.util.WebViewUtil
import co.lorbemex.android.libs.logger.Logger

class UjetScheduledCallActivity : UjetBaseActivity(), ScheduledCallDialogFragment.OnScheduledCallListener {

  /**
   * Extras used to restart UjetActivity.
   */
  var extras: Bundle? = null

  override fun setUpLayout() {
    handleWebViewIfEnabled()
  }

  private fun handleWebViewIfEnabled() {
    if (WebViewUtil.isWebViewDisabled(applicationContext)) {
      Logger.w("Web view is disabled")
      WebViewUtil.handleWebViewDisabled(applicationContext)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Kept for onCallCleared; when this nested bundle is absent, no restart happens.
    extras = intent.extras?.getBundle("ujet_activity_extras")

    // Adds the dialog only when FragmentHelper reports no Ujet fragments already present, which
    // avoids showing it twice.
    if (FragmentHelper.hasNoUjetFragments(this)) {
      ScheduledCallDialogFragment().show(supportFragmentManager, ScheduledCallDialogFragment::class.java.simpleName)
    }
  }

  override fun onCallCleared() {
    // Finishes this activity first, then starts UjetActivity with the saved extras, or returns
    // without a restart when there are none.
    finish()
    // Reload UjetActivity
    UjetActivity.start(this, extras ?: return)
  }
}
