/*
 * Shows a VoIP call and connects its presenter to the running UjetCallService. onCreate builds an
 * InCallPresenter that gets this fragment as its view and the same CallServiceAdapter that the
 * buttons use. onStart binds to the service; onServiceConnected puts the service into the adapter,
 * copies its inCallState to the presenter, registers the presenter as callListener and starts it.
 * onStop undoes this: listener, adapter, then binding. A menu id set before the connection waits
 * in pendingMenuId until then. Most view methods only change the text, visibility or enabled state
 * of views that may be null, or start other screens.
 */
package co.lorbemex.android.app.call.incall

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import co.lorbemex.android.R
import co.lorbemex.android.activity.incomingcall.UjetScheduleTimePickerActivity
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.csat.UjetCsatActivity
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.menu.usecase.GetMenuPath
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.commons.libs.graffiti.Graffiti
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.data.model.CallDeflection
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.service.UjetBinder
import co.lorbemex.android.service.UjetCallService
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.ui.cobrowse.CoBrowseUI
import co.lorbemex.android.smartaction.ui.verification.BiometricsVerification
import java.util.Timer

/**
 * The in-call screen of a VoIP call. It binds to UjetCallService, registers its presenter as the
 * service's CallListener and forwards the call controls (mute, speaker, end, escalate) to the
 * service through CallServiceAdapter.
 */
internal class InCallFragment : BaseFragment(), InCallContract.View {

    /**
     * Created in onCreate and stays null when the fragment has no activity then; every call
     * through it uses ?., so those calls do nothing in that case.
     */
    var retainedPresenter: InCallPresenter? = null
    /**
     * The presenter is given this same adapter, so putting the service into it on connection is
     * what lets both the buttons and the presenter reach the service.
     */
    private val callServiceAdapter = CallServiceAdapter()
    /**
     * Holds the result of bindService, so onStop unbinds only a connection that was registered;
     * unbindService throws IllegalArgumentException for one that was not.
     */
    private var serviceBound = false
    /**
     * Zero means no menu is waiting; only a positive id creates a call on connection.
     */
    private var pendingMenuId = 0

    /**
     * These three fields are filled from the arguments built by newFragmentWithErrorArgs and are
     * consumed once in onStart.
     */
    private var errorReason: String? = null
    private var errorMessage: String? = null
    private var errorType = false

    /**
     * Set once the call duration was announced for the current accessibility focus.
     */
    var hasPendingTransfer = false

    /**
     * The status text shown while the call is being transferred.
     */
    var transferText: String? = null

    /**
     * Polls for the screen to be unlocked while a smart action waits for it.
     */
    var screenUnlockTimer: Timer? = null

    /**
     * False when there is no context or no KeyguardManager, so a detached fragment never asks for
     * an unlock.
     */
    val isScreenLocked: Boolean
        get() = (context?.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)
            ?.isKeyguardLocked == true

    /**
     * All view references are null until onCreateView finds them, and a layout may lack any of
     * them; every use goes through ?. for that reason.
     */
    var portraitContainer: View? = null
    var landscapeContainer: View? = null
    var agentAvatar: ImageView? = null
    var titleText: TextView? = null
    var descriptionText: TextView? = null
    var agentNameText: TextView? = null
    var callTimer: Chronometer? = null
    var buttonsContainer: ViewGroup? = null
    var muteContainer: View? = null
    var speakerContainer: View? = null
    private var minimizeContainer: View? = null
    var escalateButton: View? = null
    var cobrowseButton: View? = null
    var cancelButton: View? = null
    private var muteButton: ImageButton? = null
    private var speakerButton: ImageButton? = null

    /**
     * Number of views counted by measureVisibleHeight since it was last reset.
     */
    var visibleViewCount = 1

    /**
     * Share of the width the landscape guideline keeps for the call controls.
     */
    val guidelinePercent: Float
        get() = (view?.findViewById<View>(R.id.guideline)?.layoutParams as? ConstraintLayout.LayoutParams)
            ?.guidePercent ?: 0f

    /**
     * Mirrors of the last values passed to setMuted and setSpeakerOn.
     */
    private var muted = false
    private var speakerOn = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // When the binder is not a UjetBinder or its service reference is gone, nothing is
            // wired and the title stays at "connecting".
            val service = (binder as? UjetBinder)?.serviceReference?.get() as? UjetCallService
                ?: return
            callServiceAdapter.service = service
            // The adapter, the state and the listener are all set before startPresenter runs, so
            // the presenter starts with the service reachable and already registered for its
            // events.
            retainedPresenter?.inCallState = service.inCallState
            service.callListener = retainedPresenter
            retainedPresenter?.startPresenter()

            // A menu chosen before the service was bound creates its call now.
            if (pendingMenuId > 0) {
                // The id is cleared before createCall, so a later reconnection does not create the
                // same call again. If callManager is null, no call is made and the id is still
                // dropped.
                val menuId = pendingMenuId
                pendingMenuId = 0
                service.callManager?.createCall(
                    menuId, null,
                    co.lorbemex.android.common.util.RecordingPermissionUtils.loadRecordingStatus(service)
                )
            }
        }

        // Only the adapter is cleared; serviceBound stays true, so onStop still unbinds the
        // connection.
        override fun onServiceDisconnected(name: ComponentName) {
            callServiceAdapter.service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the error fields stay null and false, and onStart reports nothing.
        arguments?.let {
            errorReason = it.getString(ARGS_ERROR_REASON)
            errorMessage = it.getString(ARGS_ERROR_MESSAGE)
            errorType = it.getBoolean(ARGS_ERROR_TYPE)
        }

        // The presenter needs the activity for its repositories and for BiometricsVerification, so
        // without one it is not built.
        val activity = activity ?: return
        val menuRepository = Injection.provideMenuRepository(activity)
        val languageChooser = Injection.provideLanguageChooser(activity)
        retainedPresenter = InCallPresenter(
            ujetContext,
            BiometricsVerification(activity, this),
            Injection.provideLocalRepository(activity.applicationContext),
            this,
            apiManager,
            callServiceAdapter,
            Injection.provideUseCaseHandler(),
            GetCompany(Injection.provideCompanyRepository(activity)),
            GetMenuPath(menuRepository, languageChooser),
            GetMenus(menuRepository, languageChooser),
            GetSelectedMenu(menuRepository, languageChooser)
        )
        transferText = getString(R.string.ujet_call_in_transfer)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        val root = inflater.inflate(R.layout.ujet_fragment_in_call, container, false)

        portraitContainer = root.findViewById(R.id.main_container)
        landscapeContainer = root.findViewById(R.id.content_view_container)
        agentAvatar = root.findViewById(R.id.ujet_agent_avatar)
        titleText = root.findViewById(R.id.title_view)
        descriptionText = root.findViewById<TextView?>(R.id.description)?.also {
            it.addTextChangedListener(InCallFragmentOnCreateViewLambda8Inlined1(this))
        }
        agentNameText = root.findViewById(R.id.ujet_agent_name)
        callTimer = root.findViewById<Chronometer?>(R.id.ujet_chronometer)?.also {
            androidx.core.view.ViewCompat.setAccessibilityDelegate(it, InCallFragmentHandleAccessibility1(this))
        }
        buttonsContainer = root.findViewById(R.id.ujet_call_buttons_container)
        escalateButton = root.findViewById<View?>(R.id.ujet_escalate_button)?.apply {
            setOnClickListener { callServiceAdapter.escalateCall() }
        }
        cobrowseButton = root.findViewById<View?>(R.id.ujet_cobrowse_button)?.apply {
            setOnClickListener { getCoBrowseUI().startAgentAction() }
        }
        cancelButton = root.findViewById<View?>(R.id.ujet_cancel_call_button)?.apply {
            setOnClickListener { showEndCallDialog() }
        }

        // Without a buttons container, none of the mute, speaker or minimize items exist, and
        // setMuted and setSpeakerOn find no buttons to update.
        buttonsContainer?.let { buttons ->
            muteContainer = addCallButton(inflater, buttons, R.drawable.ujet_button_mute, R.string.ujet_incall_mute) {
                callServiceAdapter.toggleMute()
            }
            speakerContainer = addCallButton(inflater, buttons, R.drawable.ujet_button_speaker, R.string.ujet_incall_speaker) {
                callServiceAdapter.toggleSpeaker()
            }
            minimizeContainer = addCallButton(inflater, buttons, R.drawable.ujet_ic_call_white, R.string.ujet_incall_minimize) {
                // moveTaskToBack(true) sends the whole task to the back instead of finishing it,
                // so this screen and its binding are kept.
                activity?.moveTaskToBack(true)
            }
            // setMuted and setSpeakerOn update these inner buttons. Their selected state and
            // description change, not the containers.
            muteButton = muteContainer?.findViewById(R.id.ujet_call_button)
            speakerButton = speakerContainer?.findViewById(R.id.ujet_call_button)
            buttons.viewTreeObserver.addOnGlobalLayoutListener(InCallFragmentRegisterGlobalLayoutListener1(this))
        }

        // The title reads "connecting" until the presenter reports another status.
        showCallStatus(R.string.ujet_incall_connecting)
        return root
    }

    private fun addCallButton(
        inflater: LayoutInflater,
        parent: ViewGroup,
        iconRes: Int,
        textRes: Int,
        onClick: () -> Unit
    ): View {
        // The parent is passed so the item gets that parent's layout params; it is attached by
        // addView instead of by inflate.
        val item = inflater.inflate(R.layout.ujet_call_buttons_list_item, parent, false)
        item.findViewById<ImageButton?>(R.id.ujet_call_button)?.apply {
            setImageResource(iconRes)
            // The label doubles as the accessibility description. setMuted and setSpeakerOn later
            // replace it with one that names the next action.
            contentDescription = getString(textRes)
            setOnClickListener { onClick() }
        }
        item.findViewById<TextView?>(R.id.ujet_call_button_text)?.setText(textRes)
        parent.addView(item)
        return item
    }

    override fun onStart() {
        super.onStart()
        // bindService is asynchronous: onServiceConnected runs later on the main thread, so the
        // error below reaches the presenter before startPresenter.
        val context = context ?: return
        // Without BIND_AUTO_CREATE: the screen follows the running call service and never starts
        // one itself.
        serviceBound = context.bindService(Intent(context, UjetCallService::class.java), serviceConnection, 0)

        // An error passed by the call service is reported once.
        errorMessage?.let { message ->
            errorMessage = null
            // errorMessage is cleared first, so a later onStart of this instance does not report
            // it again. Example: arguments (null, "Busy", true) give onErrorReported("", 409,
            // "Busy"), while type false would give code 0.
            retainedPresenter?.onErrorReported(errorReason ?: "", if (errorType) ERROR_CODE_CONFLICT else 0, message)
        }
    }

    /**
     * The listener is cleared only while it is still this presenter, so one registered meanwhile
     * by another screen stays in place.
     */
    override fun onStop() {
        callServiceAdapter.service?.let { service ->
            if (service.callListener === retainedPresenter) {
                service.callListener = null
            }
        }
        // The adapter drops the service before unbinding, so button presses after onStop do not
        // reach a service that is being released.
        callServiceAdapter.service = null
        if (serviceBound) {
            context?.unbindService(serviceConnection)
            serviceBound = false
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Stops the deflection timer and the unlock poll; screenUnlockTimer is set to null so a
        // new fragment's requestUnlockScreen can start its own.
        retainedPresenter?.cancelDeflectionTimer()
        screenUnlockTimer?.cancel()
        screenUnlockTimer = null
        super.onDestroy()
    }

    fun getCallService(): UjetCallService? = callServiceAdapter.service

    /**
     * Keeps a menu chosen while the service is not bound yet; its call is created once it is.
     */
    fun setPendingMenuId(menuId: Int) {
        // A later call replaces an earlier id, and only one call is created on connection.
        pendingMenuId = menuId
    }

    /**
     * Height of the view when it is shown and counted, 0 otherwise.
     */
    fun measureVisibleHeight(view: View?, counted: Boolean): Int {
        // A null, hidden or not-counted view adds nothing and is not counted. Example: a visible
        // view 48 px high with counted true raises visibleViewCount from 1 to 2 and returns 48.
        if (view == null || view.visibility != View.VISIBLE || !counted) {
            return 0
        }
        visibleViewCount++
        return view.height
    }

    fun layoutSpeakerContainer() {
        // Without RelativeLayout params the speaker item is left where it is. Otherwise it is
        // placed after the mute item, and layoutMinimizeContainer chains the minimize item after
        // the speaker item the same way.
        val params = speakerContainer?.layoutParams as? RelativeLayout.LayoutParams ?: return
        muteContainer?.let { params.addRule(RelativeLayout.END_OF, it.id) }
        speakerContainer?.layoutParams = params
    }

    fun layoutMinimizeContainer() {
        val params = minimizeContainer?.layoutParams as? RelativeLayout.LayoutParams ?: return
        speakerContainer?.let { params.addRule(RelativeLayout.END_OF, it.id) }
        minimizeContainer?.layoutParams = params
    }

    override fun updateDuration(callStartTime: Long) {
        callTimer?.apply {
            // A Chronometer counts from base in SystemClock.elapsedRealtime time, so callStartTime
            // must use that clock. Example: a base of elapsedRealtime() minus 65,000 ms shows
            // 01:05.
            base = callStartTime
            visibility = View.VISIBLE
            start()
        }
    }

    override fun finish() {
        activity?.finish()
    }

    override fun showDisconnected() {
        // stop freezes the shown duration but leaves the timer visible under the disconnected
        // status.
        callTimer?.stop()
        showCallStatus(R.string.ujet_incall_disconnect)
    }

    override fun showConnected() {
        descriptionText?.visibility = View.GONE
        cancelButton?.visibility = View.VISIBLE
    }

    override fun showCallStatus(status: Int) {
        titleText?.setText(status)
    }

    /**
     * Phone deflection: the call was ended for the number given, which is offered in the dialer.
     */
    override fun showCallerName(displayName: String) {
        val activity = activity ?: return
        try {
            // ACTION_DIAL only fills the number into the dialer; the user still has to place the
            // call. The activity finishes whether or not a dialer was found.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$displayName")))
        } catch (e: ActivityNotFoundException) {
            Logger.w("No app to dial %s", displayName)
        }
        activity.finish()
    }

    override fun showNumber(displayName: String) {
        descriptionText?.apply {
            text = displayName
            visibility = View.VISIBLE
        }
    }

    override fun setMuted(isMute: Boolean) {
        muted = isMute
        // The selected state picks the drawable's pressed-look state, and the description names
        // the action a tap would now take.
        muteButton?.isSelected = isMute
        muteButton?.contentDescription = getString(if (isMute) R.string.ujet_call_unmute else R.string.ujet_call_mute)
    }

    override fun showTransferTarget(name: String) {
        agentNameText?.apply {
            text = name
            visibility = View.VISIBLE
        }
    }

    override fun setSpeakerOn(isOn: Boolean) {
        speakerOn = isOn
        speakerButton?.isSelected = isOn
        speakerButton?.contentDescription =
            getString(if (isOn) R.string.ujet_call_disable_speaker else R.string.ujet_call_enable_speaker)
    }

    override fun showReconnecting() {
        showCallStatus(R.string.ujet_incall_connecting)
    }

    override fun setRecording(isRecording: Boolean) {
        cancelButton?.isEnabled = isRecording
    }

    override fun setVideoEnabled(isEnabled: Boolean) {
        cobrowseButton?.isEnabled = isEnabled
    }

    override fun setCameraEnabled(isEnabled: Boolean) {
        escalateButton?.visibility = if (isEnabled) View.VISIBLE else View.GONE
    }

    override fun setVideoMuted(isMuted: Boolean) {
        speakerButton?.isEnabled = !isMuted
    }

    override fun setAudioRecording(isRecording: Boolean) {
        if (isRecording) {
            showNumber(getString(R.string.ujet_incall_voicemail))
        }
    }

    override fun setHoldEnabled(isEnabled: Boolean) {
        setMuted(isEnabled)
    }

    override fun setHoldState(isOn: Boolean) {
        setSpeakerOn(isOn)
    }

    override fun showAudioRoute() {
        val activity = activity ?: return
        // isAdded is checked after the activity, so the task is finished and the CSAT screen
        // started only while the fragment is attached.
        if (!isAdded) return
        ActivityHelper.finishTask(activity)
        UjetCsatActivity.start(activity)
    }

    override fun showScreenShare() {
        cobrowseButton?.visibility = View.VISIBLE
    }

    override fun getContentView(): View = requireView()

    override fun getOngoingCallId(): String {
        // Without a context the id is an empty string.
        val context = context ?: return ""
        return co.lorbemex.android.common.util.RecordingPermissionUtils.loadRecordingStatus(context)
    }

    override fun showSmartAction(actionType: SmartActionType) {
        val context = context ?: return
        // While the keyguard is up, the smart action is not started here; the unlock request takes
        // over.
        if (isScreenLocked) {
            requestUnlockScreen()
            return
        }
        SmartActionManager.startSmartAction(context, actionType, CommunicationType.IncomingCall)
    }

    /**
     * Asks the user to unlock the screen, then shows the pending smart action.
     */
    private fun requestUnlockScreen() {
        val activity = activity ?: return
        // requestDismissKeyguard exists only from API 26. Older versions poll every UNLOCK_POLL_MS
        // instead, and the null check keeps a second request from starting a second Timer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)
                ?.requestDismissKeyguard(activity, InCallFragmentRequestUnlockScreen1(this))
        } else if (screenUnlockTimer == null) {
            screenUnlockTimer = Timer().also {
                // The first run comes one second after scheduling, then once a second on the
                // Timer's own thread until the timer is cancelled.
                it.schedule(InCallFragmentStartTimerWaitingForScreenUnlock1(this), UNLOCK_POLL_MS, UNLOCK_POLL_MS)
            }
        }
    }

    override fun hideSmartAction() {
        val activity = activity ?: return
        ActivityHelper.finishTask(activity)
    }

    override fun showBiometricsVerification(biometricsVerification: BiometricsVerification) {
        SmartActionManager.routeOngoingSmartAction(biometricsVerification, parentFragmentManager, false)
    }

    override fun showTitle(title: String) {
        val avatar = agentAvatar ?: return
        Graffiti.with(avatar.context).from(title).into(avatar)
    }

    override fun hideKeyboard() {
        // hideSoftInputFromWindow needs the window token of an attached view, so without a view
        // nothing is hidden.
        val view = view ?: return
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun showSubtitle(subtitle: String) {
        showNumber(subtitle)
    }

    override fun showCallbackScreen() {
        agentNameText?.visibility = View.GONE
        agentAvatar?.setImageDrawable(ujetStyle.defaultAvatar)
    }

    override fun showError(errorRes: Int, apiError: String) {
        showNumber(getString(errorRes) + " " + apiError)
    }

    /**
     * Email deflection: opens the mail app to write to the support address about the menu path.
     */
    override fun showTransferFailed(title: String, message: String) {
        val activity = activity ?: return
        // The title becomes the mailto address and the message becomes the subject. The activity
        // finishes even when no mail app takes the intent.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$title"))
            .putExtra(Intent.EXTRA_SUBJECT, message)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.w("No app to send an email")
        }
        activity.finish()
    }

    /**
     * Long wait: offers to leave the queue for the deflection; staying keeps the call.
     */
    override fun showDeflection(priority: Int, callDeflection: CallDeflection) {
        val context = context ?: return
        // Yes passes the priority and the deflection type to the presenter with a null third
        // argument. The negative button has no listener, so it only closes the dialog.
        AlertDialog.Builder(context)
            .setTitle(R.string.ujet_call_delay_deflection_title)
            .setMessage(R.string.ujet_call_delay_deflection_description)
            .setPositiveButton(R.string.ujet_common_yes) { _, _ ->
                retainedPresenter?.selectDeflection(priority, callDeflection.type, null)
            }
            .setNegativeButton(R.string.ujet_call_stay_on_hold, null)
            .show()
    }

    override fun showMessage(priority: Int, message: String?) {
        val context = context ?: return
        // A null message shows the stay-on-hold text.
        Toast.makeText(context, message ?: getString(R.string.ujet_call_stay_on_hold), Toast.LENGTH_LONG).show()
    }

    override fun showEndCallDialog() {
        // No dialog is shown: the call is cancelled straight away through the adapter with
        // END_CALL_MESSAGE.
        callServiceAdapter.cancelCall(END_CALL_MESSAGE)
    }

    override fun isKeyboardVisible(): Boolean {
        val view = view ?: return false
        // Insets are null for a view that is not attached, which counts as no keyboard.
        return androidx.core.view.ViewCompat.getRootWindowInsets(view)
            ?.isVisible(androidx.core.view.WindowInsetsCompat.Type.ime()) == true
    }

    override fun showCoBrowse() {
        cobrowseButton?.visibility = View.VISIBLE
    }

    override fun hideCoBrowse() {
        cobrowseButton?.visibility = View.GONE
    }

    override fun showHelpText(helperText: String) {
        showNumber(helperText)
    }

    override fun dismissDialogs() {
        // dismissAllowingStateLoss also works after the state was saved, where dismiss would
        // throw.
        childFragmentManager.fragments.forEach {
            (it as? androidx.fragment.app.DialogFragment)?.dismissAllowingStateLoss()
        }
    }

    override fun showNetworkError() {
        showNumber(getString(R.string.ujet_call_network_connection_lost))
    }

    override fun showRecordingDialog() {
        descriptionText?.visibility = View.VISIBLE
    }

    override fun showInCallControls() {
        buttonsContainer?.visibility = View.VISIBLE
    }

    override fun hideInCallControls() {
        buttonsContainer?.visibility = View.GONE
    }

    override fun getFragmentManager2(): FragmentManager = parentFragmentManager

    /**
     * Each call builds a new CoBrowseUI, so every cobrowse tap starts from a fresh one.
     */
    override fun getCoBrowseUI(): CoBrowseUI =
        CoBrowseUI(requireActivity(), Injection.provideLocalRepository(requireContext().applicationContext), apiManager, this)

    override fun showRetry() {
        showCallStatus(R.string.ujet_call_internet_connection_lost)
    }

    override fun showLoading() {
        showCallStatus(R.string.ujet_incall_connecting)
    }

    override fun hideLoading() {
        showNetworkError()
    }

    override fun showCallEnded() {
        showInCallControls()
    }

    override fun showHoldState() {
        showCallStatus(R.string.ujet_call_stay_on_hold)
    }

    override fun showCallConnecting() {
        val activity = activity ?: return
        ActivityHelper.finishTask(activity)
        UjetScheduleTimePickerActivity.start(activity, null)
    }

    override fun showErrorMessage(menuId: Int, target: String) {
        val activity = activity ?: return
        // Starts the call service again for the menu and target, with true as the last argument.
        UjetCallService.startCallService(activity, menuId, target, true)
    }

    companion object {
        private const val ARGS_ERROR_REASON = "error_reason"
        private const val ARGS_ERROR_MESSAGE = "error_message"
        private const val ARGS_ERROR_TYPE = "error_type"

        /**
         * HTTP 409 Conflict: the code that onStart reports when the error arguments mark the
         * message as the server's own.
         */
        private const val ERROR_CODE_CONFLICT = 409
        private const val UNLOCK_POLL_MS = 1000L
        private const val END_CALL_MESSAGE = "End user ended the call"

        /**
         * @param reason Why the call failed, nullable
         * @param message The message to show for the failure, nullable
         * @param type True when the message is the server's own help text (HTTP 409)
         */
        fun newFragmentWithErrorArgs(reason: String?, message: String?, type: Boolean): InCallFragment {
            // The arguments are read back in onCreate. A null message means onStart reports
            // nothing, whatever the reason and type are.
            return InCallFragment().apply {
                arguments = Bundle().apply {
                    putString(ARGS_ERROR_REASON, reason)
                    putString(ARGS_ERROR_MESSAGE, message)
                    putBoolean(ARGS_ERROR_TYPE, type)
                }
            }
        }
    }
}
