/*
 * Runs the support entry screen: it reads the launch intent or deep link to recover a call id and
 * nonce, re-authenticates with them, and hands those values to a presenter that decides what to
 * show through the View callbacks implemented here. Each callback either swaps a fragment in
 * through FragmentHelper or finishes this activity without animation and starts another activity
 * or a foreground service. The presenter must be built after readIntentExtras has run, because it
 * takes the parsed values. permissionResolved is shared state: it holds back presenter.refresh()
 * in onResume until the notification-permission question is settled at create time, by the
 * permission result, or by the confirmation dialog result. Back handling pops the fragment back
 * stack while more than one entry remains and otherwise finishes.
 */
package co.lorbemex.android.activity

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import co.lorbemex.android.R
import co.lorbemex.android.UjetPreferredChannel
import co.lorbemex.android.api.lib.Authenticator
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity
import co.lorbemex.android.app.call.incall.UjetCallActivity
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputFragment
import co.lorbemex.android.app.call.scheduled.call.UjetScheduledCallActivity
import co.lorbemex.android.app.channel.ChannelFragment
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.app.confirmation.ConfirmationDialogFragment
import co.lorbemex.android.app.csat.UjetCsatActivity
import co.lorbemex.android.app.loadingstate.ChannelType
import co.lorbemex.android.app.loadingstate.LoadingStateFragment
import co.lorbemex.android.app.survey.UjetSurveyActivity
import co.lorbemex.android.clean.domain.inappivrcall.usecase.InvalidateInAppIvrCallArgs
import co.lorbemex.android.clean.domain.inappivrcall.usecase.SaveInAppIvrCallArgs
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.clean.presentation.email.EmailFragment
import co.lorbemex.android.clean.presentation.entry.EntryFragment
import co.lorbemex.android.clean.presentation.menu.MenuFragment
import co.lorbemex.android.clean.presentation.psa.PsaFragment
import co.lorbemex.android.clean.presentation.webpage.WebPageFragment
import co.lorbemex.android.common.util.NotificationPermissionUtil
import co.lorbemex.android.common.util.PermissionUtil
import co.lorbemex.android.common.util.ServiceUtil
import co.lorbemex.android.common.util.SessionManagerUtil
import co.lorbemex.android.common.util.VoipAvailability
import co.lorbemex.android.common.util.WebViewUtil
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.constant.CallCreateType
import co.lorbemex.android.extensions.registerOnBackPressedCallback
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.service.UjetCallService
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.android.service.UjetInAppIvrCallService
import java.util.Locale

/**
 * Acts as both the Android host and the View half of the presenter contract; the presenter calls
 * back into the show* and query methods below.
 */
internal class UjetActivity : UjetBaseActivity(), UjetActivityContract.View {

    /**
     * Built in onCreate; it is null before that, so callers go through ?.
     */
    private var presenter: UjetActivityPresenter? = null
    private var authenticator: Authenticator? = null
    /**
     * Set only on the deep-link path, and only together with a positive callId.
     */
    private var nonce: String? = null
    /**
     * Non-null only after readIntentExtras has accepted a positive id from either the deep link or
     * the pstn_call_id extra.
     */
    private var callId: Int? = null
    private var fromDeepLink: Boolean? = null
    /**
     * Not cleared by readIntentExtras, so an intent without ivr_mode keeps the previous value.
     */
    private var ivrMode: Boolean? = null
    private var newCommState: Boolean? = null
    /**
     * Reassigned on every intent that is read, defaulting to false when the extra is absent.
     */
    private var showChannelsOnStart = false
    /**
     * While false, onResume skips presenter.refresh(); it becomes true once the
     * notification-permission prompt is answered or is not needed.
     */
    private var permissionResolved = false
    /**
     * Internal so that other code can reach it; onDestroy clears its references and then drops it.
     */
    internal var voipAvailability: VoipAvailability? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ujet_activity_main)
        setupRootInsets(R.id.ujet_main_scroll_view, R.id.toolbar)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(getStyle().colorPrimary)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.title =
                getString(R.string.ujet_greeting_navigation_title).uppercase(Locale.getDefault())
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        authenticator = Injection.provideAuthenticator(this)
        // readIntentExtras returns true only with a positive callId. Example: a deep link
        // ?call_id=42&nonce=abc gives callId 42 and a nonce; an intent whose only relevant extra
        // is pstn_call_id=7 gives callId 7 and a null nonce, so the token is still invalidated and
        // authenticate() is called, but without meta credentials.
        if (readIntentExtras(intent)) {
            val callId = callId
            if (callId != null) {
                // callId is already an Int, so this keeps the same value.
                val restoredCallId = callId.toInt()
                // The current token is dropped before the new credentials are set, so
                // authenticate() runs for the restored call rather than with an earlier token.
                authenticator?.invalidateAuthToken()
                if (nonce != null) {
                    authenticator?.setMetaCredentials(nonce!!, restoredCallId)
                }
                authenticator?.authenticate()
            }
        }
        val ujetContext = Injection.provideUjetContext(this)
        val localRepository = LocalRepository.getInstance(
            this, Configuration.getInstance()
        )
        val useCaseHandler = Injection.provideUseCaseHandler()
        val saveInAppIvrCallArgs = SaveInAppIvrCallArgs(
            Injection.provideInAppIvrCallRepository(this)
        )
        val invalidateInAppIvrCallArgs = InvalidateInAppIvrCallArgs(
            Injection.provideInAppIvrCallRepository(this)
        )
        val getMenus = GetMenus(
            Injection.provideMenuRepository(this),
            Injection.provideLanguageChooser(this)
        )
        // The constructor receives the values just parsed from the intent, which is why
        // readIntentExtras has to run before this point.
        presenter = UjetActivityPresenter(
            this,
            ujetContext,
            localRepository,
            useCaseHandler,
            saveInAppIvrCallArgs,
            invalidateInAppIvrCallArgs,
            getMenus,
            callId,
            fromDeepLink,
            ivrMode,
            newCommState,
            showChannelsOnStart
        )

        // These process-wide flags are reset on every create, so each launch of this screen starts
        // without a prior web view or session instance.
        WebViewUtil.initialized = false
        SessionManagerUtil.sessionInstance = null

        // Start Voip availability checks
        voipAvailability = VoipAvailability(
            this,
            Injection.provideApiManager(this),
            Injection.provideAppExecutors().executors
        ).also { it.startChecks() }

        // Cleared so that a back press from an earlier screen does not carry over into this one.
        AccessibilityUtil.isBackButtonClicked = false

        // Request notification permission (if needed)
        if (Configuration.getInstance().allowsPushNotifications && !PermissionUtil.hasNotificationPermission(
                this
            )
        ) {
            // The stored status lives in private app preferences; a missing or empty value is
            // treated as "not asked" below.
            val sharedPrefs = getSharedPreferences(
                "co.lorbemex.android.preferences.app.internal_data",
                MODE_PRIVATE
            )

            var status = sharedPrefs.getString(
                "notification_permission_status",
                "notification_permission_not_asked"
            )

            if (status.isNullOrEmpty()) {
                status = "notification_permission_not_asked"
            }

            // Only a stored "denied" status skips the prompt. While the prompt is pending,
            // permissionResolved stays false, so onResume does not refresh the presenter until
            // onRequestPermissionsResult or the dialog result sets it.
            if (status != "notification_permission_denied") {
                permissionResolved = false
                PermissionUtil.requestNotificationPermission(this)
            } else {
                permissionResolved = true
            }
        } else {
            // Push notifications are either not allowed by the configuration or already permitted,
            // so nothing holds back the flow.
            permissionResolved = true
        }

        // Use this to register for upcoming FragmentResult
        val startForResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ::handleActivityResult
        )
        // AndroidX requires registerForActivityResult to be called before the activity is started,
        // so the launcher is created here and then passed to the fragment-result listener.
        listenForConfirmationResult(startForResult)

        registerOnBackPressedCallback {
            handleBack()
        }
    }

    /**
     * Repeats the onCreate authentication for an intent delivered to the existing instance, then
     * pushes the new values into the presenter that already exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (readIntentExtras(intent)) {
            val callId = callId
            if (callId != null) {
                val restoredCallId = callId.toInt()
                authenticator?.invalidateAuthToken()
                if (nonce != null) {
                    authenticator?.setMetaCredentials(nonce!!, restoredCallId)
                }
                authenticator?.authenticate()
                // The last call wins, so when fromDeepLink is known the presenter ends up holding
                // that flag for the restored call id.
                presenter?.updateInAppIvrCallId(restoredCallId, false)
                val fromDeepLink = fromDeepLink
                if (fromDeepLink != null) {
                    presenter?.updateInAppIvrCallId(restoredCallId, fromDeepLink)
                }
            }
            // ivrMode survives from earlier intents because readIntentExtras does not reset it, so
            // the presenter receives the last known value.
            val ivrMode = ivrMode
            if (ivrMode != null) {
                presenter?.ivrMode = ivrMode
            }
        }
        // newCommState is reset for each intent, so only an intent that carries
        // new_comm_state=true, as startWithNewCommState sends, resumes the flow here.
        if (newCommState == true) {
            presenter?.let {
                it.newCommState = true
                it.showChannelsOnStart = showChannelsOnStart
                it.resumeFlow()
            }
        }
    }

    /**
     * The outcome of the launched settings screen is not inspected; the flow was already resumed
     * in onFragmentResult right after launching it.
     */
    private fun handleActivityResult(it: ActivityResult) {
    }

    /**
     * The listener is keyed "UjetActivity", the same key given to
     * ConfirmationDialogFragment.newInstance below, and it is bound to this activity's lifecycle.
     */
    private fun listenForConfirmationResult(activityResultLauncher: ActivityResultLauncher<Intent>) {
        supportFragmentManager.setFragmentResultListener(
            "UjetActivity",
            this
        ) { requestKey, result ->
            onFragmentResult(this, activityResultLauncher, requestKey, result)
        }
    }

    override fun showSplash() {
        val fragment = EntryFragment()
        FragmentHelper.showFragment(this, fragment, "EntryFragment")
    }

    /**
     * Opens phone-number entry for an in-app IVR call, with no deflection type and no scheduled
     * date.
     */
    override fun showOnboarding() {
        val fragment = PhoneNumberInputFragment()
        val args = Bundle()
        args.putString("call_create_type", CallCreateType.InAppIvrCall.name)
        // The IVR number the host gave in its start options is the one to dial.
        args.putString("ivr_phone_number", presenter?.ujetContext?.ivrPhoneNumber)
        args.putString("phone_deflection_type", null)
        args.putSerializable("scheduled_date", null)
        fragment.arguments = args
        FragmentHelper.showFragment(this, fragment, "PhoneNumberInputFragment")
    }

    /**
     * A survey counts as pending only while the chat service is running and no session end has
     * been requested.
     */
    override fun hasPendingSurvey(): Boolean {
        return ServiceUtil.isServiceRunning(this, UjetChatService::class.java) &&
                !UjetChatService.isSessionEndRequested
    }

    /**
     * Finishes without animation and starts the chat service in the foreground, flagged with
     * is_dap_with_preferred_channel_enabled.
     */
    override fun showChatUnavailable() {
        finish()
        overridePendingTransition(0, 0)
        val chatServiceIntent = Intent(this, UjetChatService::class.java)
        chatServiceIntent.putExtra("is_dap_with_preferred_channel_enabled", true)
        ContextCompat.startForegroundService(this, chatServiceIntent)
    }

    override fun isCallServiceRunning(): Boolean {
        return ServiceUtil.isServiceRunning(this, UjetCallService::class.java)
    }

    override fun resumeSession() {
        // On Android 12 and later, READ_PHONE_STATE is checked unless the configuration says to
        // ignore it; below Android 12 the call resumes without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !Configuration.getInstance()
                .ignoreReadPhoneStatePermission && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // If permission has not been yet granted, request permission. Later @onRequestPermissionResult will
            // call the same method if user accepts the permission
            ActivityCompat.requestPermissions(
                this,
                arrayOf<String>(Manifest.permission.READ_PHONE_STATE),
                1
            )
            return
        }

        // Resume call
        val inAppIvrIntent = Intent(this, UjetInAppIvrActivity::class.java)
        // With NEW_TASK and REORDER_TO_FRONT, an existing in-app IVR activity in the task is
        // brought forward instead of a second one being stacked.
        inAppIvrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        inAppIvrIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(inAppIvrIntent)
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Shows the root menu (menu_id 0), passes visible on as faq_status, and asks it to fetch
     * audible messages.
     */
    override fun setProgressVisible(visible: Boolean) {
        val menuFragment = MenuFragment()
        val args = Bundle()
        args.putInt("menu_id", 0)
        args.putBoolean("faq_status", visible)
        args.putBoolean("fetch_audible_messages", true)
        menuFragment.arguments = args
        FragmentHelper.showFragment(
            this, menuFragment,
            MenuFragment.buildTag(0)
        )
    }

    override fun showRating() {
        finish()
        overridePendingTransition(0, 0)
        UjetCsatActivity.start(this)
    }

    /**
     * Android 12 and later also need BLUETOOTH_CONNECT at runtime; the answer arrives under
     * request code 10010 in onRequestPermissionsResult.
     */
    override fun showContactOptions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.RECORD_AUDIO),
                10010
            )
        } else {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT
                ), 10010
            )
        }
    }

    /**
     * Hands off to the call service in the foreground, using the same preferred-channel flag as
     * showChatUnavailable.
     */
    override fun showCallChannel() {
        finish()
        overridePendingTransition(0, 0)
        val callServiceIntent = Intent(this, UjetCallService::class.java)
        callServiceIntent.putExtra("is_dap_with_preferred_channel_enabled", true)
        ContextCompat.startForegroundService(this, callServiceIntent)
    }

    override fun showLanding() {
        finish()
        overridePendingTransition(0, 0)
        UjetChatActivity.startChat(this)
    }

    override fun showCallScreen() {
        finish()
        overridePendingTransition(0, 0)
        val callIntent = Intent(this, UjetCallActivity::class.java)
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        callIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(callIntent)
    }

    /**
     * The original launch extras are forwarded whole, nested under ujet_activity_extras, so the
     * scheduled-call screen can read them.
     */
    override fun showEndedCall() {
        finish()
        overridePendingTransition(0, 0)
        val scheduledCallIntent = Intent(this, UjetScheduledCallActivity::class.java)
        scheduledCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        scheduledCallIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        if (intent.extras != null) {
            scheduledCallIntent.putExtra("ujet_activity_extras", intent.extras)
        }
        startActivity(scheduledCallIntent)
    }

    /**
     * While LoadingStateFragment is shown, a hardware back press finishes the activity instead of
     * popping the back stack (see onKeyDown).
     */
    override fun showChannel(channelType: ChannelType) {
        val loadingFragment = LoadingStateFragment()
        val args = Bundle()
        args.putString("channel_type", channelType.name)
        args.putBoolean("fetch_menu_details", true)
        loadingFragment.arguments = args
        FragmentHelper.showFragment(
            this,
            loadingFragment, "LoadingStateFragment"
        )
    }

    /**
     * The call id goes to the call service as the call_id extra; this activity finishes first.
     */
    override fun showCall(callId: Int) {
        finish()
        overridePendingTransition(0, 0)
        val callServiceIntent = Intent(this, UjetCallService::class.java)
        callServiceIntent.putExtra("call_id", callId)
        ContextCompat.startForegroundService(this, callServiceIntent)
    }

    override fun showPsa() {
        val fragment = PsaFragment()
        FragmentHelper.showFragment(this, fragment, "PSA Fragment")
    }

    /**
     * Clears the meta credentials set during restore by passing a null nonce and call id 0.
     */
    override fun clearScreen() {
        authenticator?.setMetaCredentials(null, 0)
    }

    override fun showSurvey() {
        finish()
        overridePendingTransition(0, 0)
        UjetSurveyActivity.start(this)
    }

    /**
     * The call channel is offered only when PermissionUtil reports that audio permissions are
     * held.
     */
    override fun canShowCallChannel(): Boolean {
        return PermissionUtil.hasAudioPermissions(this)
    }

    /**
     * Returns true only while no fragment transaction is on the back stack.
     */
    override fun isSessionPending(): Boolean {
        return supportFragmentManager.backStackEntryCount == 0
    }

    override fun showLoadError() {
        stopService(Intent(this, UjetInAppIvrCallService::class.java))
    }

    /**
     * Every finish() path, including the presenter-driven ones, gets no transition animation
     * through this override.
     */
    override fun finish() {
        super.finish()
        // Disable the transition animation
        overridePendingTransition(0, 0)
    }

    override fun setUpLayout() {
    }

    override fun showHome() {
        val fragment = WebPageFragment()
        FragmentHelper.showFragment(this, fragment, WebPageFragment.buildTag())
    }

    /**
     * fetchMenuDetail is passed to ChannelFragment unchanged.
     */
    override fun showMenu(fetchMenuDetail: Boolean) {
        val fragment = ChannelFragment()
        val args = Bundle()
        args.putBoolean("fetch_menu_details", fetchMenuDetail)
        fragment.arguments = args
        FragmentHelper.showFragment(this, fragment, "ChannelFragment")
    }

    /**
     * Parses an intent in two steps: first the deep-link URI (nonce plus call_id query
     * parameters), then the pstn_call_id extra. It returns true only when a positive call id is
     * found. Example: call_id=abc throws NumberFormatException, which is swallowed, so the id
     * stays 0 and parsing falls through to the extras; fromDeepLink stays true unless pstn_call_id
     * then supplies an id.
     */
    private fun readIntentExtras(intent: Intent?): Boolean {
        // Reset all data so if there is no intent, it will be empty
        nonce = null
        // ivrMode and showChannelsOnStart are not reset here; showChannelsOnStart is reassigned
        // below in any case.
        callId = null
        fromDeepLink = null
        newCommState = null
        if (intent == null) {
            return false
        }

        // The hasExtra guard keeps an earlier ivrMode instead of overwriting it with false.
        if (intent.hasExtra("ivr_mode")) {
            ivrMode = intent.getBooleanExtra("ivr_mode", false)
        }

        if (intent.hasExtra("new_comm_state")) {
            newCommState =
                intent.getBooleanExtra("new_comm_state", false)
        }

        showChannelsOnStart =
            intent.getBooleanExtra("show_channels_on_start", false)

        val data = intent.data
        if (data != null) {
            fromDeepLink = true
            val nonce = data.getQueryParameter("nonce")
            var localCallId = 0
            try {
                val calId = data.getQueryParameter("call_id")
                if (calId != null) {
                    localCallId = calId.toInt()
                }
            } catch (ignored: NumberFormatException) {
            }
            // Both a positive id and a nonce are needed. Example: call_id=5 without a nonce is
            // rejected here, and pstn_call_id is tried next.
            if (localCallId > 0 && nonce != null) {
                callId = localCallId
                this.nonce = nonce
                return true
            }
        }
        // An intent with no extras bundle returns false here, even if a deep link set fromDeepLink
        // above.
        val extras = intent.extras ?: return false
        // A missing extra defaults to 0, so both an absent id and a non-positive id end the parse
        // with false.
        val localCallId = extras.getInt("pstn_call_id", 0)
        if (localCallId <= 0) {
            return false
        }
        callId = localCallId
        fromDeepLink = false
        return true
    }

    /**
     * Pops only while more than one entry is on the stack, so the first fragment is never popped
     * away to leave an empty screen; with one entry or none, the activity finishes. Example: stack
     * entries [Entry, Menu] gives a pop, while [Entry] finishes.
     */
    private fun handleBack() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount > 1) {
            AccessibilityUtil.isBackButtonClicked = true
            val languageFragment =
                fragmentManager.findFragmentByTag("LanguageFragment")
            if (languageFragment != null) {
                // A visible LanguageFragment tells accessibility code to skip focusing the next
                // button after the pop.
                AccessibilityUtil.ignoreNextButtonFocus = true
            }
            fragmentManager.popBackStack()
        } else {
            finish()
            // Disable the transition animation
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Only the first event of a back key press (repeatCount 0) is handled; auto-repeats from a
     * held key go to super. Returning true marks the press as consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            // Set before any branch, so even the finish path below records the back press.
            AccessibilityUtil.isBackButtonClicked = true

            val fragmentManager = supportFragmentManager
            val languageFragment =
                fragmentManager.findFragmentByTag("LanguageFragment")
            if (languageFragment != null) {
                AccessibilityUtil.ignoreNextButtonFocus = true
            }

            val emailFragment: Fragment? = fragmentManager.findFragmentByTag("EmailFragment")
            val psaFragment: Fragment? = fragmentManager.findFragmentByTag("PSA Fragment")
            // The checks run in priority order: a loading screen finishes the activity,
            // EmailFragment and PsaFragment get the key forwarded, and anything else uses the
            // normal back-stack handling.
            if (fragmentManager.findFragmentByTag("LoadingStateFragment") != null) {
                finish()
                overridePendingTransition(0, 0)
            } else if (emailFragment != null) {
                // Forward key press event to fragment
                (emailFragment as EmailFragment).onKeyDown(keyCode, event)
            } else if (psaFragment != null) {
                // Forward key press event to fragment
                (psaFragment as PsaFragment).onKeyDown(keyCode)
            } else {
                handleBack()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Cuts the checker's links to this activity, its API manager, executor, callback and WebView,
     * and detaches the WebView from its parent view, so the checker no longer references this
     * activity's view tree after destruction.
     */
    override fun onDestroy() {
        if (voipAvailability != null) {
            voipAvailability!!.activity = null
            voipAvailability!!.apiManager = null
            voipAvailability!!.executor = null
            if (voipAvailability!!.webView?.parent is ViewGroup) {
                (voipAvailability!!.webView?.parent as ViewGroup).removeView(voipAvailability!!.webView)
            }
            voipAvailability!!.webView = null
            voipAvailability!!.callback = null
        }

        voipAvailability = null
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        handleBack()
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Code 1 is the READ_PHONE_STATE request from resumeSession; a grant calls
            // resumeSession again, and a denial or an empty result changes nothing.
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted, call resumeSession again
                resumeSession()
            }

            // Code 5 is handled as the notification-permission answer. A denial opens a
            // confirmation dialog under key "UjetActivity" with request code 1008, which
            // onFragmentResult handles; a grant sets permissionResolved so the next onResume
            // refreshes the presenter. An empty result leaves the flag false.
            5 -> {
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // User denied permission request
                        val title = getString(R.string.ujet_permission_push_title)
                        val msg = getString(R.string.ujet_permission_push_message)
                        val button1 = getString(R.string.ujet_support_permission_settings)
                        val button2 =
                            getString(R.string.ujet_support_permission_proceed)
                        val confirmationDialogFragment =
                            ConfirmationDialogFragment.newInstance(
                                "UjetActivity",
                                1008,
                                title,
                                msg,
                                button1,
                                button2
                            )
                        confirmationDialogFragment.show(
                            supportFragmentManager,
                            "Confirmation Dialog Fragment"
                        )
                    } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        permissionResolved = true
                    }
                }
            }

            // Code 10010 comes from showContactOptions. The current permission state is checked
            // instead of grantResults: without audio the activity shows a toast and finishes; with
            // audio it moves to the call channel only when the preferred channel is call, and
            // otherwise does nothing.
            10010 -> if (!PermissionUtil.hasAudioPermissions(
                    this
                )
            ) {
                Toast.makeText(
                    this,
                    R.string.ujet_error_ujet_audio_permission_denied_android,
                    Toast.LENGTH_LONG
                ).show()
                finish()
                overridePendingTransition(0, 0)
            } else if (presenter?.ujetContext?.preferredChannel === UjetPreferredChannel.UjetPreferredChannelCall) {
                showCallChannel()
            }
        }
    }

    /**
     * The toolbar title was built with the old locale in onCreate, so it is rebuilt and uppercased
     * with the new default locale only when the locale actually changed.
     */
    override fun applyLocale(localeString: String?): Boolean {
        var changed = super.applyLocale(localeString)

        if (changed && supportActionBar != null) {
            supportActionBar!!.title =
                getString(R.string.ujet_greeting_navigation_title).uppercase(Locale.getDefault())
        }

        return changed
    }

    /**
     * An active call here means only that the in-app IVR call service is running.
     */
    override fun hasActiveCall(): Boolean {
        return ServiceUtil.isServiceRunning(this, UjetInAppIvrCallService::class.java)
    }

    /**
     * The refresh is held back until the notification-permission step has been resolved.
     */
    override fun onResume() {
        super.onResume()
        if (permissionResolved) {
            presenter?.refresh()
        }
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    /**
     * Reports false once finishing has begun or the activity is destroyed, so the presenter can
     * avoid acting on a dead screen.
     */
    override fun isActive(): Boolean {
        return !isFinishing && !isDestroyed
    }

    override fun isEmpty(): Boolean {
        return FragmentHelper.hasNoUjetFragments(this)
    }

    companion object {
        const val DEFAULT_INT = 0
        /**
         * Only ivr_mode is copied from extras; any other extra in the bundle is dropped, and a
         * null bundle means ivr_mode is false.
         */
        fun start(context: Context, extras: Bundle?) {
            if (extras != null) {
                val ivrMode = extras.getBoolean("ivr_mode", false)
                startWithIvrMode(context, ivrMode)
            } else {
                startWithIvrMode(context, false)
            }
        }

        /**
         * Starts UjetActivity with the intent extra `ivr_mode` set to [ivrMode].
         *
         * @param context Context of the application or Activity.
         * @param ivrMode Value of the `ivr_mode` extra.
         */
        fun startWithIvrMode(context: Context, ivrMode: Boolean) {
            val activity = Intent(context, UjetActivity::class.java)
            activity.putExtra("ivr_mode", ivrMode)
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(activity)
        }

        /**
         * When an instance already exists, REORDER_TO_FRONT brings it forward and onNewIntent
         * receives new_comm_state=true, which resumes the presenter flow.
         */
        fun startWithNewCommState(context: Context) {
            val activity = Intent(context, UjetActivity::class.java)
            activity.putExtra("new_comm_state", true)
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(activity)
        }

        /**
         * Lives in the companion, so the activity is passed in explicitly to reach its private
         * presenter and permissionResolved.
         */
        private fun onFragmentResult(
            activity: UjetActivity,
            activityResultLauncher: ActivityResultLauncher<Intent>,
            requestKey: String,
            result: Bundle
        ) {
            when (requestKey) {
                "UjetActivity" -> {
                    // Missing keys read as 0, which matches no branch, so results that do not come
                    // from the notification dialog are ignored.
                    val requestCode = result.getInt("request_code")
                    val resultCode = result.getInt("result_code")

                    when (requestCode) {
                        // 1008 is the request code given to the notification
                        // ConfirmationDialogFragment in onRequestPermissionsResult.
                        1008 -> {
                            if (resultCode == Activity.RESULT_OK) {
                                val button1Clicked = result.getBoolean(
                                    "extras_first_button_clicked",
                                    false
                                )

                                // The first button opens this app's notification settings, with
                                // the package name passed in the standard extra; devices without
                                // that screen fall back to the general settings screen.
                                if (button1Clicked) {
                                    // Open notification settings
                                    val settingsIntent = Intent()
                                    settingsIntent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                    settingsIntent.putExtra(
                                        "android.provider.extra.APP_PACKAGE",
                                        activity.packageName
                                    )
                                    try {
                                        // This may error out in case the notification settings page is not
                                        // available on some devices
                                        activityResultLauncher.launch(settingsIntent)
                                    } catch (ex: ActivityNotFoundException) {
                                        activityResultLauncher.launch(
                                            Intent(
                                                Settings.ACTION_SETTINGS
                                            )
                                        )
                                    }
                                } else {
                                    val button2Clicked = result.getBoolean(
                                        "extras_second_button_clicked",
                                        false
                                    )
                                    // The second button records the denial through
                                    // NotificationPermissionUtil, using the application context.
                                    if (button2Clicked) {
                                        val context = activity.applicationContext
                                        context?.run {
                                            NotificationPermissionUtil.markNotificationPermissionDenied(
                                                context
                                            )
                                        }
                                    }
                                }
                            }

                            // Runs for every result code and either button, including a cancelled
                            // dialog, so the flow is never left waiting; resumeFlow is called
                            // right away rather than after the settings screen returns.
                            activity.permissionResolved = true
                            activity.presenter?.resumeFlow()
                        }
                    }
                }
            }
        }
    }
}
