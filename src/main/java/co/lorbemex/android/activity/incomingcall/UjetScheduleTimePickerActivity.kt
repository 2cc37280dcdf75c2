/*
 * Hosts the schedule time picker fragment under a toolbar styled from the theme, passing the
 * optional deflection type extra through as a fragment argument. The fragment is added only when
 * none with its tag exists, so recreating the activity keeps a single copy. The exit item, the
 * home arrow and every finish call all end the whole task through ActivityHelper. A back stack
 * listener added in onCreate and removed in onDestroy toggles the up arrow.
 */
package co.lorbemex.android.activity.incomingcall

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import co.lorbemex.android.R
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.app.call.scheduled.timepicker.ScheduleTimePickerFragment
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.common.util.WebViewUtil
import co.lorbemex.android.libs.logger.Logger

class UjetScheduleTimePickerActivity : UjetBaseActivity(),
    FragmentManager.OnBackStackChangedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ujet_activity_main)

        // Set up toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(getStyle().colorPrimary)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(R.string.ujet_common_support).uppercase()
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        window.setStatusBarColor(getStyle().colorPrimary)
        // Checking for the tag first stops recreation after a configuration change from stacking a
        // second picker on top of the one the fragment manager restored.
        if (supportFragmentManager.findFragmentByTag("ScheduleTimePickerFragment") == null) {
            val deflectionType: String? =
                intent?.extras?.getString("schedule_call_deflection_type", null)
            val arguments = Bundle().apply {
                putString("schedule_call_deflection_type", deflectionType)
            }
            supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.fragment_container,
                    ScheduleTimePickerFragment().apply { this.arguments = arguments },
                    "ScheduleTimePickerFragment"
                )
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit()
        }
        supportFragmentManager.addOnBackStackChangedListener(this)
    }

    companion object {
        /**
         * NEW_TASK lets non-activity contexts start it; the incoming call screen calls this with a
         * null deflection type.
         */
        fun start(context: Context, deflectionType: String?) {
            val intent = Intent(context, UjetScheduleTimePickerActivity::class.java).apply {
                putExtra("schedule_call_deflection_type", deflectionType)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            context.startActivity(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // The exit menu item and the toolbar home arrow both end the whole task rather than
            // popping a fragment.
            item.itemId == R.id.ujet_menu_item_exit || item.itemId == android.R.id.home -> {
                ActivityHelper.finishTask(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * super.finish is never called, so every finish request on this activity ends the task through
     * ActivityHelper instead.
     */
    override fun finish() {
        ActivityHelper.finishTask(this)
    }

    override fun setUpLayout() {
        if (WebViewUtil.isWebViewDisabled(applicationContext)) {
            Logger.w("Web view is disabled")
            WebViewUtil.handleWebViewDisabled(applicationContext)
        }
    }

    override fun onBackStackChanged() {
        // Shows the up arrow only while fragments are on the back stack; the arrow enabled in
        // onCreate stays until the first back stack change.
        supportActionBar?.setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount > 0)
    }

    override fun onDestroy() {
        supportFragmentManager
            .removeOnBackStackChangedListener(this)
        super.onDestroy()
    }
}
