/*
 * Runs the in-call screen by showing an InCallFragment built from error details in the launching
 * intent, and rebuilds that fragment when a new intent arrives. readErrorExtras fills three error
 * fields, which onCreate and onNewIntent then pass to the fragment factory, so it has to run
 * before the fragment is built. Back presses go first to an email, phone-number or schedule-picker
 * fragment found by tag, then to the back stack, and finally to finish(). A new intent with a menu
 * id shows a CallInterruptedDialogFragment instead.
 */
package co.lorbemex.android.app.call.incall

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import co.lorbemex.android.R
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputFragment
import co.lorbemex.android.app.call.scheduled.timepicker.ScheduleTimePickerFragment
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.clean.presentation.email.EmailFragment
import co.lorbemex.android.common.util.WebViewUtil
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.data.constant.CallCreateType
import co.lorbemex.android.libs.logger.Logger

class UjetCallActivity : UjetBaseActivity() {

    companion object {
        const val defaultErrorCode: Int = 0

        /**
         * Opens the in-call screen of the running call. REORDER_TO_FRONT brings a running instance
         * forward.
         */
        fun startCall(context: Context) {
            val intent = Intent(context, UjetCallActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(intent)
        }
    }

    /**
     * readErrorExtras and the fragment factory calls share these fields. Each one is overwritten
     * only when its extra is present, so values from an earlier intent carry over to a later
     * intent that lacks them.
     */
    private var errorReason: String? = null
    private var errorMessage: String? = null
    private var errorType: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ujet_activity_in_call)

        enableEdgeToEdge()
        setupRootInsets(R.id.scroll_view)
        // Force light status bar icons
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false

        // With one or zero back stack entries the activity finishes rather than popping down to an
        // empty container.
        onBackPressedDispatcher.addCallback(this) {
            if (supportFragmentManager.backStackEntryCount > 1) {
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
        }
        ActivityHelper.configureLockScreen(this)

        readErrorExtras(intent)

        // After recreation the fragment manager restores the tagged fragment itself, so adding it
        // again here would stack a second copy.
        if (supportFragmentManager.findFragmentByTag("InCallFragment") == null) {
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_container,
                    InCallFragment.newFragmentWithErrorArgs(errorReason, errorMessage, errorType),
                    "InCallFragment"
                )
                .commit()
        }

        Logger.d("UjetCallActivity is created")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first KEYCODE_BACK event of a held key is handled. The when takes the first
        // matching case, so an email fragment wins over the other two, and the back stack is used
        // only when none of them is present.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            val emailFragment = supportFragmentManager.findFragmentByTag("EmailFragment")
            val schedulePickerFragment =
                supportFragmentManager.findFragmentByTag("ScheduleTimePickerFragment")
            val phoneNumberInputFragment =
                supportFragmentManager.findFragmentByTag("PhoneNumberInputFragment")
            when {
                emailFragment is EmailFragment -> {
                    emailFragment.presenter?.onBackPressed()
                }
                phoneNumberInputFragment is PhoneNumberInputFragment -> {
                    phoneNumberInputFragment.presenter?.apply {
                        if (view.isActive) {
                            view.showPhoneInput()
                            AccessibilityUtil.isBackButtonClicked = true
                        }
                        // For an in-app IVR call, rating is offered whether or not the input view
                        // was active.
                        if (callCreateType == CallCreateType.InAppIvrCall) {
                            showRatingIfNeeded()
                        }
                    }
                }
                schedulePickerFragment is ScheduleTimePickerFragment -> {
                    schedulePickerFragment.presenter?.apply {
                        if (view.isActive) {
                            view.closeDialog()
                        }
                        // The presenter's back handling runs even when the dialog was not active.
                        onBackPressed()
                    }
                }
                supportFragmentManager.backStackEntryCount > 1 -> {
                    supportFragmentManager.popBackStack()
                }
                else -> {
                    finish()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.d("Started the call activity with new intent")

        // A single transaction both detaches the current InCallFragment and either adds its
        // replacement or shows the dialog, because DialogFragment.show(ft, tag) commits the
        // transaction it is given.
        val ft = supportFragmentManager.beginTransaction()
        supportFragmentManager.findFragmentByTag("InCallFragment")?.let {
            // Detach the attached InCallFragment within this transaction
            ft.detach(it)
        }

        // The presence of ujet_menu_id alone selects the dialog path, and the error extras are
        // then left unread.
        val hasMenuId = intent.hasExtra("ujet_menu_id")
        if (!hasMenuId) {
            readErrorExtras(intent)
            val newFragment = InCallFragment.newFragmentWithErrorArgs(
                errorReason,
                errorMessage,
                errorType
            )
            ft.add(R.id.fragment_container, newFragment, "InCallFragment")
                .commit()
        } else {
            val dialog = CallInterruptedDialogFragment()
            // Missing extras give an empty display name and a call id of 0.
            dialog.displayName = intent.extras?.getString("ujet_message_extra") ?: ""
            dialog.callId = intent.extras?.getInt("ujet_menu_id") ?: 0
            dialog.show(ft, "CallInterruptedDialogFragment")
        }
    }

    override fun setUpLayout() {
        if (WebViewUtil.isWebViewDisabled(applicationContext)) {
            Logger.w("Web view is disabled")
            WebViewUtil.handleWebViewDisabled(applicationContext)
        }
    }

    /**
     * error_code 409 with error_message "Busy" gives errorType true and errorMessage "Busy". A
     * code of 409 with a missing or empty message, or any other code such as 500, gives errorType
     * false and the generic connect-fail string. Without error_code, both fields keep their
     * earlier values, and a null intent changes nothing.
     */
    fun readErrorExtras(intent: Intent?) {
        if (intent?.hasExtra("error_reason") == true) {
            errorReason = intent.getStringExtra("error_reason")
        }

        if (intent?.hasExtra("error_code") == true) {
            val errorCode = intent.getIntExtra("error_code", defaultErrorCode)
            val message =
                if (intent.hasExtra("error_message")) intent.getStringExtra("error_message") else null

            if (errorCode == 409 && !message.isNullOrEmpty()) {
                errorType = true
                errorMessage = message
            } else {
                errorType = false
                errorMessage = getString(R.string.ujet_error_call_connect_fail_android)
            }
        }
    }
}
