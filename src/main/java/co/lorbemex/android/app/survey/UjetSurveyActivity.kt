/*
 * Runs the post-call survey screen and decides where the user goes after it. start() opens this
 * activity in a new task and copies the caller's intent extras into it under
 * "ujet_activity_extras". onCreate applies the theme and sets up the toolbar. It swallows back
 * presses, stores the "new_comm_state" flag and the forwarded bundle, and adds a SurveyFragment.
 * finishSurvey and closeSurvey act the same way: they finish the task, then may restart
 * UjetActivity with the new-comm-state flag, with the stored extras, or with both.
 */
package co.lorbemex.android.app.survey

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import co.lorbemex.android.R
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.survey.rating.SurveyFragment
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.common.util.WebViewUtil
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.ui.UiResourceIds as UiR

class UjetSurveyActivity : UjetBaseActivity(), SurveyListener {

    private var newCommState = false
    private var extrasBundle: Bundle? = null

    companion object {
        const val DEFAULT_VALUE = 0

        fun start(activity: Activity) {
            val intent = Intent(activity, UjetSurveyActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
                // stacking a second one in the task.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                val extras = activity.intent.extras
                // The extras are forwarded only when the caller had any, so extrasBundle stays
                // null later and no UjetActivity restart from extras happens.
                if (extras != null) {
                    putExtra("ujet_activity_extras", extras)
                }
            }
            activity.startActivity(intent)
        }
    }

    override fun finishSurvey() {
        ActivityHelper.finishTask(this)
        // Both launches can run in one call: when the flag is set and extras were forwarded,
        // UjetActivity is started twice.
        if (newCommState) {
            UjetActivity.startWithNewCommState(this)
        }
        extrasBundle?.let { UjetActivity.start(this, it) }
    }

    override fun closeSurvey() {
        ActivityHelper.finishTask(this)
        if (newCommState) {
            UjetActivity.startWithNewCommState(this)
        }
        extrasBundle?.let { UjetActivity.start(this, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView, so that inflated views
        // pick it up.
        setTheme(UiR.style.Theme_Ujet_Bridge_NoToolBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ujet_activity_survey)
        setupRootInsets(R.id.root_view, R.id.toolbar)

        // Set up toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setBackgroundColor(getStyle().colorPrimary)
        setSupportActionBar(toolbar)

        supportActionBar?.title = ""

        // An empty callback consumes every back press, so the screen can be left only through the
        // survey's own buttons or menu.
        onBackPressedDispatcher.addCallback(this) {
            // Back presses are intercepted and ignored on this screen
        }
        // Get params
        val intent = intent
        val bundle = intent?.extras
        // A missing flag or a null intent both read as false.
        newCommState = intent?.getBooleanExtra("new_comm_state", false) ?: false
        extrasBundle = bundle?.getBundle("ujet_activity_extras")

        // Add the fragment
        if (FragmentHelper.hasNoUjetFragments(this)) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, SurveyFragment(), "SurveyFragment")
                .commit()
        }

        Logger.info("UjetSurveyActivity is created")
    }

    override fun setUpLayout() {
        if (WebViewUtil.isWebViewDisabled(applicationContext)) {
            Logger.warn("Web view is disabled")
            WebViewUtil.handleWebViewDisabled(applicationContext)
        }
    }
}
