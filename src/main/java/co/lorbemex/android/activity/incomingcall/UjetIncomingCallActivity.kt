/*
 * Shows a full-screen incoming-call screen that rings or vibrates to match the device ringer mode,
 * and hands the call to a presenter built in onCreate from injected dependencies, the call id
 * extra and an optional call state extra. The presenter drives the screen through the contract
 * methods on this class. Accepting, by tap or by a CallAccepted intent, starts the call service in
 * the foreground with the call id and finishes the task; declining goes to presenter.cancelCall.
 * The ringtone, vibrator and alertActive fields are shared by handleRingerMode, stopAlerts and the
 * ringer receiver, so a ringer change while alerting replaces the alert with one for the new mode.
 */
package co.lorbemex.android.activity.incomingcall

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

import co.lorbemex.android.R
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.clean.domain.menu.usecase.SaveSelectedMenu
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.common.ui.CircleImageView
import co.lorbemex.android.common.util.RecordingPermissionUtils
import co.lorbemex.android.common.util.WebViewUtil
import co.lorbemex.android.data.constant.IncomingCallState
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.service.UjetCallService
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil

class UjetIncomingCallActivity : UjetBaseActivity(), IncomingCallContract.View {

    /**
     * Null until the end of onCreate; every handler that uses it copies it first and returns early
     * when it is null.
     */
    private var presenter: IncomingCallPresenter? = null

    private var agentNameView: TextView? = null
    private var acceptButton: ImageButton? = null
    private var dismissButton: ImageButton? = null

    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    /**
     * Set to true by handleRingerMode for any mode, even silent, and set back to false only by
     * stopAlerts; the ringer receiver acts only while it is true.
     */
    private var alertActive: Boolean = false

    private var callState: IncomingCallState? = null

    /**
     * On a ringer change during an alert, stops the current alert and starts one for the new mode,
     * e.g. normal to vibrate stops the ringtone and starts the 800 ms waveform. If the extra is
     * missing, the -1 default leaves the alert stopped.
     */
    private val ringerChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (alertActive) {
                stopAlerts()
                val currentMode = intent
                    .getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1)
                if (currentMode != -1) {
                    handleRingerMode(currentMode)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ujet_activity_incoming_call)
        findViewById<View>(R.id.background).setBackgroundColor(getStyle().primaryBackgroundColor)

        setupViews()
        ActivityHelper.setStatusBar(this, getStyle().colorPrimary)
        ActivityHelper.configureLockScreen(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // This registration pairs with unregisterReceiver in onDestroy; removing one side makes
        // Android throw IllegalArgumentException on unregister or leak the receiver.
        registerReceiver(
            ringerChangedReceiver,
            IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION)
        )

        // Back press is ignored
        onBackPressedDispatcher.addCallback(this) {
        }

        // Update current call state
        callState = intent.getSerializableExtra(INCOMING_CALL_STATUS) as? IncomingCallState

        // Make sure we dismiss the incoming call notification
        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(100013)

        enableEdgeToEdge()

        setupRootInsets(R.id.background, null, true)

        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        // False keeps the status bar icons light-coloured over the edge-to-edge background.
        windowInsetsController.isAppearanceLightStatusBars = false

        val ujetContext = Injection.provideUjetContext(this)
        val localRepository = Injection.provideLocalRepository(applicationContext)
        val apiClient = Injection.provideApiManager(applicationContext)
        val useCaseHandler = Injection.provideUseCaseHandler()
        val menuRepo = Injection.provideMenuRepository(applicationContext)
        val saveSelectedMenu = SaveSelectedMenu(menuRepo)
        // Falls back to 0 when the launching intent carries no call id.
        val callId = intent.getIntExtra("call_id", 0)
        // Without a call state (push or notification body) the presenter loads and rings the call.
        val state = callState

        presenter = IncomingCallPresenter(
            ujetContext,
            localRepository,
            apiClient,
            this,
            useCaseHandler,
            saveSelectedMenu,
            callId,
            state
        )
    }

    /**
     * Views are released and alerts stopped before super; marking the presenter answered and
     * clearing every message on its timeout handler keeps pending timeouts from calling back into
     * this destroyed view.
     */
    override fun onDestroy() {
        agentNameView = null
        acceptButton = null
        dismissButton = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        unregisterReceiver(ringerChangedReceiver)
        stopAlerts()
        presenter?.let {
            it.answered = true
            // Make sure all handlers are removed
            it.timeoutHandler?.removeCallbacksAndMessages(null)
        }
        // Make sure we dismiss the incoming call notification
        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(100013)
        super.onDestroy()
    }

    /**
     * Reached when getIntent's REORDER_TO_FRONT brings this existing screen forward. Only the
     * state extra is read, and the presenter keeps the call id it was built with. CallAccepted
     * follows the same path as the accept button, CallDeclined cancels the call, and any other or
     * missing state only clears the notification.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val callState = intent.getSerializableExtra(INCOMING_CALL_STATUS) as? IncomingCallState
        this.callState = callState
        // Make sure we dismiss the incoming call notification
        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(100013)

        val presenter = presenter ?: return
        when (callState) {
            IncomingCallState.CallAccepted -> {
                // The isActive check keeps a screen that is finishing or destroyed from starting
                // the call service or finishing the task a second time.
                presenter.view.takeIf {
                    // Don't try to show status if view is not active
                    it.isActive()
                }?.let {
                    it.showRinging()
                    it.showCallStatus(presenter.callId)
                }
            }
            IncomingCallState.CallDeclined -> {
                presenter.cancelCall()
            }
            else -> Unit
        }
    }

    private fun onAcceptClick(view: View) {
        val presenter = presenter ?: return
        presenter.view.takeIf {
            // Don't try to show status if view is not active
            it.isActive()
        }?.let {
            it.showRinging()
            it.showCallStatus(presenter.callId)
        }
    }

    private fun onDismissClick(view: View) {
        val presenter = presenter ?: return
        presenter.cancelCall()
    }

    /**
     * The isFinishing check turns repeated dismiss calls into no-ops, so alerts are stopped and
     * the task finished only once.
     */
    override fun dismiss() {
        if (!isFinishing) {
            stopAlerts()
            ActivityHelper.finishTask(this)
        }
    }

    /**
     * The flag is passed straight to isEnabled on both buttons; the handoff paths pass false so
     * neither button can be tapped again.
     */
    override fun showMuted(muted: Boolean) {
        acceptButton?.isEnabled = muted
        dismissButton?.isEnabled = muted
    }

    override fun showRinging() {
        RecordingPermissionUtils.checkWithSnackbar(applicationContext)
    }

    /**
     * Stops alerts and finishes this task before opening the schedule picker with no deflection
     * type, so the ringing screen does not stay behind it.
     */
    override fun showConnecting() {
        showMuted(false)
        stopAlerts()
        ActivityHelper.finishTask(this)
        UjetScheduleTimePickerActivity.start(this, null)
    }

    /**
     * Stops alerts and finishes this task, then starts the call service in the foreground with the
     * call id, the same key that onCreate reads.
     */
    override fun showCallStatus(callId: Int) {
        showMuted(false)
        stopAlerts()
        ActivityHelper.finishTask(this)
        val serviceIntent = Intent(this, UjetCallService::class.java)
        serviceIntent.putExtra("call_id", callId)
        ContextCompat.startForegroundService(this, serviceIntent)
    }

    override fun hideCallUi() {
        agentNameView?.visibility = View.GONE
    }

    override fun showError() {
        Toast.makeText(
            applicationContext,
            R.string.ujet_error_call_connect_fail_android,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Reads the current ringer mode and starts the matching alert through handleRingerMode;
     * nothing happens if the audio service is unavailable.
     */
    override fun showTimeout() {
        val audioManager = (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
        if (audioManager != null) {
            handleRingerMode(audioManager.ringerMode)
        }
    }

    override fun showAgentName(agentName: String) {
        agentNameView?.let {
            it.text = agentName
            it.visibility = View.VISIBLE
        }
    }

    override fun setUpLayout() {
        if (WebViewUtil.isWebViewDisabled(applicationContext)) {
            Logger.w("Web view is disabled")
            WebViewUtil.handleWebViewDisabled(applicationContext)
        }
    }

    override fun isActive(): Boolean = !isFinishing && !isDestroyed

    /**
     * Normal mode plays the default ringtone, vibrate mode loops a waveform, and other modes play
     * nothing. Errors from either device API are swallowed, and alertActive still becomes true so
     * the receiver can switch modes later.
     */
    fun handleRingerMode(mode: Int) {
        when (mode) {
            AudioManager.RINGER_MODE_NORMAL -> {
                try {
                    val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    ringtone = RingtoneManager.getRingtone(applicationContext, notification)
                    ringtone?.play()
                } catch (e: Exception) {
                    // Ignored
                }
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (vibrator != null) {
                    try {
                        val duration = 800L
                        // With repeat index 0 the pattern [800, 800] means 800 ms off, then 800 ms
                        // on, looping from the start until stopAlerts cancels it.
                        val pattern = longArrayOf(duration, duration)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
                        } else {
                            @Suppress("DEPRECATION")
                            vibrator?.vibrate(pattern, 0)
                        }
                    } catch (e: Exception) {
                        // Ignored
                    }
                }
            }
            else -> Unit
        }
        alertActive = true
    }

    /**
     * Nulling both fields makes repeated calls no-ops, which lets onDestroy, dismiss and the
     * handoff paths all call it.
     */
    fun stopAlerts() {
        vibrator?.cancel()
        vibrator = null
        ringtone?.stop()
        ringtone = null
        alertActive = false
    }

    fun setupViews() {
        val toolbar = findViewById<TextView>(R.id.title)
        // Appends an ellipsis to the localized title.
        toolbar.text = getString(R.string.ujet_incoming_call_title) + "..."
        val layoutParams = toolbar.layoutParams as ViewGroup.MarginLayoutParams
        // Pushes the title below the status bar by its inset height, since enableEdgeToEdge draws
        // content under the system bars.
        layoutParams.topMargin = DesignUtil.getSystemBarInsets(toolbar.context).top
        toolbar.layoutParams = layoutParams
        UjetViewStyler.overrideTypeface(getStyle(), toolbar)
        UjetViewStyler.stylePrimaryText(getStyle(), toolbar)

        val agentAvatarView = findViewById<CircleImageView>(R.id.agent_avatar)
        val defaultAvatar = getStyle().defaultAvatar
        // A configured default avatar replaces the layout's background and image.
        if (defaultAvatar != null) {
            agentAvatarView.background = null
            agentAvatarView.setImageResource(android.R.color.transparent)
            agentAvatarView.setImageDrawable(defaultAvatar)
        }
        // Looked up as nullable, so the agent name calls become no-ops when the layout has no such
        // view.
        agentNameView = findViewById<TextView?>(R.id.agent_name)?.also {
            UjetViewStyler.overrideTypeface(getStyle(), it)
            UjetViewStyler.styleSecondaryText(getStyle(), it)
        }

        acceptButton = findViewById<ImageButton>(R.id.accept_call).also {
            it.setOnClickListener { v -> onAcceptClick(v) }
        }
        dismissButton = findViewById<ImageButton>(R.id.dismiss_call).also {
            it.setOnClickListener { v -> onDismissClick(v) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks the presenter to refresh on every return to the foreground, including the first
        // resume after onCreate.
        presenter?.refresh()
    }

    companion object {
        const val INCOMING_CALL_STATUS = "incoming_call_status"

        /**
         * Intent that rings the incoming call with this id. NEW_TASK lets a non-activity context
         * (a push handler) start it.
         */
        fun getIntent(context: Context, callId: Int): Intent {
            return Intent(context, UjetIncomingCallActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // REORDER_TO_FRONT brings an existing instance forward, so later intents reach
                // onNewIntent instead of opening a second ringing screen.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                putExtra("call_id", callId)
            }
        }
    }
}
