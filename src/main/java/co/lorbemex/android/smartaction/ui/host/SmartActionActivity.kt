/*
 * Hosts a smart action screen. start() packs the communication type and smart action into an
 * Intent, and onCreate reads them back and passes them as arguments to a single
 * SmartActionFragment. The fragment is added only when none with its tag exists, so a recreated
 * activity keeps the fragment the FragmentManager restored instead of stacking a second one. The
 * back key, up navigation and the back-press callback all pop the back stack while more than one
 * entry exists, and otherwise finish the activity.
 */
package co.lorbemex.android.smartaction.ui.host

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import co.lorbemex.android.R
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.common.util.WebViewUtil
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.extensions.registerOnBackPressedCallback
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.smartaction.SmartAction

class SmartActionActivity : UjetBaseActivity() {
    private var smartAction : SmartAction? = null
    private var communicationType : CommunicationType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ujet_activity_smart_action)
        window.statusBarColor = getStyle().colorPrimary
        ActivityHelper.configureLockScreen(this)
        val intent = intent
        // Both extras are optional; a missing one leaves its field null, and that null is
        // forwarded to the fragment's arguments.
        if (intent != null && intent.hasExtra("comm_type")) {
            communicationType = intent.getSerializableExtra("comm_type") as CommunicationType
        }
        if (intent != null && intent.hasExtra("smart_action")) {
            smartAction = intent.getSerializableExtra("smart_action") as SmartAction
        }

        if (supportFragmentManager
                .findFragmentByTag("SmartActionFragment") == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container,
                            SmartActionFragment().apply {
                                arguments = Bundle().apply {
                                    putSerializable("comm_type", communicationType)
                                    putSerializable("smart_action", smartAction)
                                }
                            },
                            "SmartActionFragment")
                    .commit()
        }
        registerOnBackPressedCallback { handleBack() }
        Logger.i("SmartActionActivity is created")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first event of a held key acts, so holding back does not pop several entries;
        // returning true consumes the event either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            // With one entry or none left, the activity finishes instead of popping.
            if (supportFragmentManager.backStackEntryCount > 1) {
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onSupportNavigateUp(): Boolean {
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
        return true
    }

    /**
     * Only checks WebView availability: when WebView is disabled it logs a warning and calls
     * handleWebViewDisabled, and otherwise nothing happens.
     */
    override fun setUpLayout() {
        if (WebViewUtil.isWebViewDisabled(applicationContext)) {
            Logger.w("Web view is disabled")
            WebViewUtil.handleWebViewDisabled(applicationContext)
        }
    }

    private fun handleBack() {
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }
    companion object {

        fun start(context: Context, communicationType: CommunicationType, smartAction: SmartAction) {
            val intent: Intent = Intent(context, SmartActionActivity::class.java).apply {
                putExtra("comm_type", communicationType)
                putExtra("smart_action", smartAction)
                // NEW_TASK allows starting from a non-activity context; REORDER_TO_FRONT brings an
                // existing instance in the task forward instead of creating another.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            context.startActivity(intent)
        }
    }
}
