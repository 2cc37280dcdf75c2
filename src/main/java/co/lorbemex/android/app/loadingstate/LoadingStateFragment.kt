/*
 * Shows a loading screen while a support channel is resolved, and acts as the view for
 * LoadingStatePresenter. The presenter decides the route and calls back into methods here, which
 * swap in another fragment, start the call or chat service, open a URL or email client, or finish
 * the host activity. onCreate reads the channel type and menu-details flag from the arguments,
 * builds the presenter and registers a fragment-result listener; onResume starts the presenter
 * unless an external link was opened. Dialogs shown here report back under BUNDLE_TAG with request
 * codes 1000 or 1007, and many exits first record deflection events.
 */
package co.lorbemex.android.app.loadingstate

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.lorbemex.android.R
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.activity.incomingcall.UjetScheduleTimePickerActivity
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputFragment
import co.lorbemex.android.app.call.scheduled.timepicker.ScheduleTimePickerFragment
import co.lorbemex.android.app.chat.MarkdownUtil
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.confirmation.ConfirmationDialogFragment
import co.lorbemex.android.app.error.AlertDialogFragment
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.deflectedevent.usecase.SendDeflectedEvent
import co.lorbemex.android.clean.domain.menu.usecase.GetMenuPath
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventData
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventRequest
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.clean.presentation.email.EmailFragment
import co.lorbemex.android.clean.presentation.message.MessageFragment
import co.lorbemex.android.clean.presentation.psa.PsaFragment
import co.lorbemex.android.common.ui.CircleImageView
import co.lorbemex.android.common.util.ApplicationUtil
import co.lorbemex.android.common.util.EmailUtil
import co.lorbemex.android.common.util.PermissionUtil
import co.lorbemex.android.common.util.RecordingPermissionUtils
import co.lorbemex.android.common.util.VoipAvailability
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.service.UjetCallService
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.ui.style.UjetViewStyler
import java.util.Locale

/**
 * Implements VoipAvailabilityCallback so registerVoipCallback can hand this fragment to the host
 * activity's availability checker; onFinished is where the result of that check is acted on.
 */
internal class LoadingStateFragment : BaseFragment(), LoadingStateContract.View, VoipAvailability.VoipAvailabilityCallback {
    /**
     * Null until onCreate runs with an attached activity, which is why every use goes through a
     * safe call.
     */
    internal var presenter: LoadingStatePresenter? = null
    /**
     * Set only after startActivity succeeds in openExternalUrl; the next onResume then finishes
     * the host activity instead of starting the presenter again.
     */
    private var externalLinkOpened = false
    /**
     * Read from the arguments under FETCH_MENU_DETAILS, defaulting to false, and passed unchanged
     * to the presenter.
     */
    private var fetchMenuDetails = false

    /**
     * Picks the layout, title text, background, action bar title and navigation menu in
     * onCreateView, and whether the action bar is hidden and shown around pause and resume.
     */
    private var channelType: ChannelType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val channelTypeName = arguments?.getString("channel_type")
        // A missing "channel_type" argument gives ChannelNone, but a string that is not an exact
        // enum constant name makes valueOf throw IllegalArgumentException. For example,
        // "ChannelChat" selects the chat layout and chat menu.
        channelType = channelTypeName?.let { ChannelType.valueOf(it) } ?: ChannelType.ChannelNone
        fetchMenuDetails = arguments?.getBoolean(FETCH_MENU_DETAILS, false) ?: false

        // When no activity is attached, the presenter is never built and presenter stays null, so
        // every later presenter?. call in this fragment does nothing.
        val activity = activity ?: return

        val configuration = Configuration.getInstance()
        val localRepository = LocalRepository.getInstance(activity, configuration)
        val apiManager = apiManager
        val context = ujetContext
        val useCaseHandler = Injection.provideUseCaseHandler()
        val companyRepository = Injection.provideCompanyRepository(activity)
        val getCompany = GetCompany(companyRepository)
        val provideMenuRepository = Injection.provideMenuRepository(activity)
        val languageChooser = Injection.provideLanguageChooser(activity)
        val getMenuPath = GetMenuPath(provideMenuRepository, languageChooser)
        val provideMenuRepository1 = Injection.provideMenuRepository(activity)
        val languageChooser1 = Injection.provideLanguageChooser(activity)
        val getMenus = GetMenus(provideMenuRepository1, languageChooser1)
        val provideMenuRepository2 = Injection.provideMenuRepository(activity)
        val languageChooser2 = Injection.provideLanguageChooser(activity)
        val getSelectedMenu = GetSelectedMenu(provideMenuRepository2, languageChooser2)
        val deflectedEventManager = Injection.provideDeflectedEventManager(activity)
        // The fragment passes itself as the presenter's view, so presenter?.view in this class
        // points back here; each menu use case gets its own repository and language chooser from
        // Injection.
        presenter = LoadingStatePresenter(configuration,
            localRepository,
            apiManager,
            this,
            context,
            useCaseHandler,
            getCompany,
            getMenuPath,
            getMenus,
            getSelectedMenu,
            deflectedEventManager,
            fetchMenuDetails)

        // Registered with this fragment as lifecycle owner, so results from the dialogs shown by
        // showMenuDisabledDialog, showConnectivityError and showRecordingConfirmation are
        // delivered once the fragment is started.
        registerResultListener()
    }

    fun registerResultListener() {
        // Listeners are keyed by BUNDLE_TAG; setting a listener again for the same key replaces
        // the earlier one rather than adding a second.
        parentFragmentManager.setFragmentResultListener(BUNDLE_TAG, this, ::onResultReceived)
    }

    /**
     * getInt returns 0 for a missing key, and 0 equals Activity.RESULT_CANCELED, so a 1007 result
     * bundle without "result_code" finishes the host activity; an unknown request key or code is
     * ignored.
     */
    private fun onResultReceived(requestKey: String, bundle: Bundle) {
        if (BUNDLE_TAG == requestKey) {
            val requestCode = bundle.getInt("request_code")
            val resultCode = bundle.getInt("result_code")

            // Code 1000 comes from the menu-disabled and connectivity error dialogs; confirming
            // them closes the host activity, but only while the view still reports itself active.
            if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
                if (presenter?.view?.isActive() == true) {
                    presenter?.view?.finish()
                }
            } else if (requestCode == 1007) {
                if (resultCode == Activity.RESULT_OK) {
                    var permission = "None"
                    val firstButtonClicked = bundle.getBoolean("extras_first_button_clicked", false)
                    if (firstButtonClicked) {
                        if (presenter?.view?.isActive() == true) {
                            // The saved string depends on recordAskUser: when true the first
                            // button saves "recording_permission_granted" and the second
                            // "recording_permission_denied"; when false either button saves
                            // "recording_permission_not_asked". Both then go on to voicemail.
                            permission = if (presenter?.recordAskUser == true) {
                                "recording_permission_granted"
                            } else {
                                "recording_permission_not_asked"
                            }
                            presenter?.view?.handleRecordingPermission(permission)

                            // Proceed to voicemail
                            presenter?.view?.closeToVoicemail()
                        }
                    } else {
                        // If an OK result has neither button flag set, nothing is saved and the
                        // screen stays as it is.
                        val secondButtonClicked = bundle.getBoolean("extras_second_button_clicked", false)
                        if (secondButtonClicked) {
                            if (presenter?.view?.isActive() == true) {
                                permission = if (presenter?.recordAskUser == true) {
                                    "recording_permission_denied"
                                } else {
                                    "recording_permission_not_asked"
                                }
                                presenter?.view?.handleRecordingPermission(permission)

                                // Proceed to voicemail
                                presenter?.view?.closeToVoicemail()
                            }
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancel closes the host activity without saving any recording state or
                    // starting voicemail.
                    finish()
                }
            }
        }
    }

    /**
     * Takes the menu id and reason from the RecordingPermissionUtils preferences rather than from
     * the presenter. A missing "menu_id" yields Int.MIN_VALUE, which is passed unchanged to
     * startCallService.
     */
    override fun closeToVoicemail() {
        val activity = activity
        if (activity == null || !isAdded) {
            return
        }
        // Get the voicemail data saved in preferences
        val context = activity.applicationContext
        val preferences = RecordingPermissionUtils.getPreferences(context)
        val menuId = preferences.getInt("menu_id", Int.MIN_VALUE)
        val reason = preferences.getString("voice_mail_reason", null)
        val activeActivity = this.activity
        if (activeActivity == null || !isAdded) {
            return
        }
        // finish only schedules the activity to close, so the same activity object still serves as
        // the context for the event manager and the call service below.
        activeActivity.finish()
        // A deflected voicemail event is recorded only for a non-empty reason; the call service
        // starts either way.
        if (!reason.isNullOrEmpty()) {
            val deflectedEventManager = Injection.provideDeflectedEventManager(activeActivity)
            deflectedEventManager.recordEvent(reason, "voicemail")
        }
        // Voicemail starts always pass callbackAvailable as false.
        val callbackAvailable = false
        UjetCallService.startCallService(activeActivity, menuId, reason, callbackAvailable)
    }

    /**
     * Does the same as closeToVoicemail, but with the menu id and reason handed in by the
     * presenter instead of read from preferences.
     */
    override fun onVoicemailMenuSelected(menuId: Int, voicemailReason: String?) {
        val activeActivity = activity
        if (activeActivity == null || !isAdded) {
            return
        }
        // Finish Activity and start Call Service
        activeActivity.finish()
        if (!voicemailReason.isNullOrEmpty()) {
            val deflectedEventManager = Injection.provideDeflectedEventManager(activeActivity)
            deflectedEventManager.recordEvent(voicemailReason, "voicemail")
        }
        val callbackAvailable = false
        UjetCallService.startCallService(activeActivity, menuId, voicemailReason, callbackAvailable)
    }

    public override fun onCreateView(inflater: LayoutInflater,
                                     container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? {

        // Call and chat have their own layouts; every other channel, including email, website
        // redirection and voicemail, uses the common layout.
        val layout =
            if (channelType == ChannelType.ChannelCall) {
                R.layout.ujet_fragment_loading_state_call
            } else if (channelType == ChannelType.ChannelChat) {
                R.layout.ujet_fragment_loading_state_chat
            } else {
                R.layout.ujet_fragment_loading_state_common
            }
        val view = inflater.inflate(layout, container, false)

        // Remove background of default avatar if needed
        val agentAvatar = view.findViewById<CircleImageView>(R.id.agent_avatar)
        val defaultAvatar = ujetStyle.defaultAvatar
        // Both must hold: the style must define a default avatar and the inflated layout must
        // contain agent_avatar, so layouts without the avatar view are skipped.
        if (defaultAvatar != null && agentAvatar != null) {
            agentAvatar.background = null
            agentAvatar.setImageResource(android.R.color.transparent)
            agentAvatar.setImageDrawable(ujetStyle.defaultAvatar)
        }

        val title = view.findViewById<TextView>(R.id.title)
        title?.let {
            // Website redirection and email get their own loading text; all other channels share
            // the common text.
            val message = if (channelType == ChannelType.ChannelRedirectionWebsite) {
                getString(R.string.ujet_loading_state_website)
            } else if (channelType == ChannelType.ChannelEmail) {
                getString(R.string.ujet_loading_state_email)
            } else {
                getString(R.string.ujet_loading_state_common)
            }
            it.text = message
            UjetViewStyler.overrideTypeface(ujetStyle, it)
            UjetViewStyler.stylePrimaryText(ujetStyle, it)
        }

        // Chat, website and email use the plain primary background color, while the other channels
        // take the full styled fragment background.
        if (channelType == ChannelType.ChannelChat ||
            channelType == ChannelType.ChannelRedirectionWebsite ||
            channelType == ChannelType.ChannelEmail) {
            view.setBackgroundColor(ujetStyle.primaryBackgroundColor)
        } else {
            UjetViewStyler.styleFragmentBackground(ujetStyle, view)
        }

        // Call and voicemail share the call title, and channels not named here fall back to the
        // support title; the chosen text is upper-cased with the default locale.
        val title2 = getString(if (channelType == ChannelType.ChannelChat) {
            R.string.ujet_chat_title
        } else if (channelType == ChannelType.ChannelCall || channelType == ChannelType.ChannelVoiceMail) {
            R.string.ujet_common_call
        } else if (channelType == ChannelType.ChannelEmail) {
            R.string.ujet_channel_menu_email
        } else {
            R.string.ujet_common_support
        })

        // The action bar is only touched when the host is a UjetBaseActivity; any other host keeps
        // its own title and up button.
        if (isAdded && activity is UjetBaseActivity) {
            val activity = activity as UjetBaseActivity

            activity.supportActionBar?.run {
                this.title = title2.uppercase(Locale.getDefault())
                setDisplayHomeAsUpEnabled(true)
            }
        }
        // Chat gets its own menu and every other channel the exit menu; onMenuItemSelected and
        // onExitMenuItem are passed in as the two handlers.
        val menuId = if (channelType == ChannelType.ChannelChat) {
            R.menu.ujet_menu_chat
        } else {
            R.menu.ujet_menu_exit
        }
        registerNavigationBarMenu(menuId, { onMenuItemSelected(it) }) { onExitMenuItem(it) }

        return view
    }

    override fun onPause() {
        // Pairs with onResume, which shows the action bar again for the call channel.
        val baseActivity: UjetBaseActivity? = (activity as? UjetBaseActivity)
        // Hide the top action bar shown for the call flow
        if (channelType == ChannelType.ChannelCall && baseActivity?.supportActionBar != null) {
            baseActivity.supportActionBar?.hide()
        }
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        // An external link was opened, so close this screen
        if (externalLinkOpened) {
            finish()
            return
        }

        // Show top action bar on call flow
        val baseActivity: UjetBaseActivity? = (activity as? UjetBaseActivity)
        if (channelType == ChannelType.ChannelCall && baseActivity?.supportActionBar != null) {
            baseActivity.supportActionBar?.show()
        }
        // Runs on every resume that does not finish early, not only the first one.
        presenter?.startPresenter()
    }

    /**
     * When the host lacks a VoIP checker, checkVoipAvailability returns true, so this goes
     * straight to the instant-call branch. When the check fails, the choice is between a
     * connectivity error and replacing channels with VoIP.
     */
    override fun onFinished() {
        val presenter = presenter
        if (presenter == null || !presenter.view.isActive()) {
            return
        }
        if (!presenter.view.checkVoipAvailability(presenter.numberSensitivity)) {
            if (!presenter.voipFallbackEnabled) {
                // VoIP is not available and there is no fallback
                presenter.view.showConnectivityError()
            } else {
                val currentMenu = presenter.currentMenu
                // A null current menu or channel list skips the substitution silently, leaving the
                // screen waiting.
                val channels = currentMenu?.channels?.computeEnabledChannels(presenter.company)
                channels?.let {
                    presenter.substituteWithVoip(it)
                }
            }
        } else {
            // Set SmartAction pre-session setting in advance
            val currentMenu = presenter.currentMenu ?: return
            val voiceContact = currentMenu.channels?.voiceCallChannel
            val preSessionSetting = currentMenu.sdkMenuSetting.preSessionSmartActionSetting
            if (preSessionSetting != null) {
                SmartActionManager.applyPreSessionSettings(preSessionSetting)
                SmartActionManager.updateEnabledTypes(preSessionSetting)
                // Store the photo request setting
                SmartActionManager.pendingPhotoRequest = preSessionSetting.photoRequest
                // smartActionActive is only set when a pre-session setting exists; otherwise it
                // keeps whatever value the presenter already held.
                presenter.smartActionActive = preSessionSetting.isEnabledFor(currentMenu, voiceContact)
            }
            presenter.startInstantCall(currentMenu)
        }
    }

    private fun onMenuItemSelected(item: MenuItem) {
        // The item's title becomes the heading; in chat the item is then disabled so it cannot be
        // selected again.
        applyMenuItemHeadingOnMainThread(item.title.toString())

        if (channelType == ChannelType.ChannelChat) {
            item.isEnabled = false
        }
    }

    private fun onExitMenuItem(itemId: Int): Boolean {
        // Only the exit item is consumed, by closing the host activity; any other id returns false
        // and is left unhandled here.
        if (itemId == R.id.ujet_menu_item_exit) {
            activity?.finish()
            return true
        }
        return false
    }

    override fun showPhoneInput(phoneNumber: String?, showSkipButton: Boolean, deflectionType: String?) {
        // With a non-empty phone number, logDeflectionEvent records an over-capacity event and the
        // deflection type is not part of that event.
        logDeflectionEvent(deflectionType, "phone", phoneNumber)
        val fragment = PhoneNumberInputFragment.newInstance(phoneNumber, showSkipButton, deflectionType)
        FragmentHelper.replaceFragment(this, fragment, "PhoneNumberInputFragment")
    }

    /**
     * The host activity finishes whether or not a handler for the URL existed; a missing handler
     * only adds a toast and a debug log first.
     */
    override fun openUrlAndFinish(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.ujet_invalid_url_message, Toast.LENGTH_LONG)
                .show()
            Logger.d("Invalid url configured in redirection url")
        }

        finish()
    }

    /**
     * Sends up to two events: a deflected-to-email event only for a non-empty deflection type,
     * then an email-selected event. Each needs a non-null session id after refresh and a menu id
     * above 0. When detached from its host (isAdded false) both events are skipped, but the
     * activity is still finished and the email client launched.
     */
    override fun sendEmail(email: String, subject: String, deflectionType: String?) {
        val activity = activity ?: return

        if (isAdded) {
            // If deflection type is present, then send deflected to email event
            if (!deflectionType.isNullOrEmpty()) {
                val deflectedEventManager = Injection.provideDeflectedEventManager(activity)
                deflectedEventManager.refresh()
                val sessionId = deflectedEventManager.sessionId
                if (sessionId != null) {
                    val menuId = deflectedEventManager.menuId
                    if (menuId > 0) {
                        deflectedEventManager.sendEvent(SendDeflectedEvent.RequestValues(DeflectedEventRequest.createFromEvents(
                            DeflectedEventData.createDeflectedToEmailEvent(sessionId, deflectionType, email, menuId))))
                    }
                }
            }

            // Send email selected event
            val deflectedEventManager = Injection.provideDeflectedEventManager(activity)
            deflectedEventManager.refresh()
            val sessionId = deflectedEventManager.sessionId
            if (sessionId != null) {
                val menuId = deflectedEventManager.menuId
                if (menuId > 0) {
                    // The email-selected event takes its deflected-from-call flag from the
                    // manager's isEmailEnhancementEnabled.
                    val deflectedFromCall = deflectedEventManager.isEmailEnhancementEnabled
                    deflectedEventManager.sendEvent(SendDeflectedEvent.RequestValues(DeflectedEventRequest.createFromEvents(
                        DeflectedEventData.createEmailSelectedEvent(sessionId, menuId, email, deflectionType, deflectedFromCall))))
                }
            }
        }

        // Finish current view
        activity.finish()

        // Start email intent with default email client
        val emailSubject = getString(R.string.ujet_email_subject, String.format("[%s]", subject))
        EmailUtil.sendEmail(activity, email, emailSubject)
    }

    /**
     * Logs only for a non-empty deflection type, and with a null param, so the plain recordEvent
     * path is used. useActivity chooses between closing this activity for the time picker activity
     * and swapping in the time picker fragment here.
     */
    override fun showScheduleCall(useActivity: Boolean, deflectionType: String?) {
        if (!deflectionType.isNullOrEmpty()) {
            logDeflectionEvent(deflectionType, "scheduled_call", null)
        }
        if (useActivity) {
            val activity = activity
            if (activity == null || !isAdded) {
                return
            }
            activity.finish()
            UjetScheduleTimePickerActivity.start(activity, deflectionType)
        } else {
            val bundle = Bundle()
            bundle.putString("schedule_call_deflection_type", deflectionType)
            val fragment = ScheduleTimePickerFragment()
            fragment.arguments = bundle
            FragmentHelper.replaceFragment(this, fragment, "ScheduleTimePickerFragment")
        }
    }

    /**
     * Only a UjetActivity host with a VoIP checker receives this fragment as callback; other hosts
     * get nothing registered.
     */
    override fun registerVoipCallback() {
        (activity as? UjetActivity)?.voipAvailability?.callback = this
    }

    /**
     * Defaults to true when the host is not a UjetActivity or has no checker, which onFinished
     * treats as VoIP being usable.
     */
    override fun checkVoipAvailability(numberSensitivity: Double): Boolean =
            (activity as? UjetActivity)?.voipAvailability?.shouldSkipTest(numberSensitivity) ?: true

    /**
     * Likewise reports true when there is no checker to ask.
     */
    override fun canUseVoip(): Boolean =
            (activity as? UjetActivity)?.voipAvailability?.finished ?: true

    /**
     * Returns false while no activity is attached.
     */
    override fun isPermissionGranted() =
            activity?.let {
                PermissionUtil.hasAudioPermissions(it)
            } == true

    override fun canRecord() =
            activity?.let {
                PermissionUtil.hasAudioPermissions(activity)
            } == true

    override fun requestMicPermission() {
        // Request code 1 leads, once audio permission is held, to routing the current menu to its
        // channel in onRequestPermissionsResult.
        PermissionUtil.requestAudioPermissions(this, 1)
    }

    override fun requestPermissionAlt() {
        // Request code 2 leads, once audio permission is held, to connecting with recording under
        // "temporary_redirection".
        PermissionUtil.requestAudioPermissions(this, 2)
    }

    override fun handleRecordingPermission(recordPermission: String) {
        val activity = activity
        if (activity == null || !isAdded) {
            return
        }
        val context = activity.applicationContext
        // Stores the permission string where closeToVoicemail's later call start can be driven
        // from RecordingPermissionUtils state.
        RecordingPermissionUtils.saveRecordingState(recordPermission, context)
    }

    override fun handleRecordingPermissionResult(callType: Int, result: String?) {
        val activity = activity
        if (activity == null || !isAdded) {
            return
        }
        val context = activity.applicationContext
        // A null result is stored as "recording_permission_not_asked".
        RecordingPermissionUtils.saveRecordingState(result ?: "recording_permission_not_asked", context)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Either code only acts if audio permission is now held; a denial, any other code or a
        // missing current menu does nothing here.
        if (requestCode == 2 &&
            PermissionUtil.hasAudioPermissions(activity)) {
            presenter?.currentMenu?.also { currentMenu ->
                presenter?.connectWithRecording(currentMenu.id, "temporary_redirection")
            }
        } else if (requestCode == 1 &&
            PermissionUtil.hasAudioPermissions(activity)) {
            presenter?.currentMenu?.let { currentMenu ->
                presenter?.routeToChannel(currentMenu)
            }
        }
    }

    override fun hasEmailClient(): Boolean {
        val activity = activity ?: return false

        // Creates an email Intent
        val send = Intent(Intent.ACTION_SEND)

        // Sets the type to an email
        send.type = "message/rfc822"

        // Get the context's package manager and check if any activities respond to this intent
        val packageManager = activity.packageManager
        val resInfoList =
            packageManager.queryIntentActivities(send, 0)
        // True when at least one installed activity accepts a message/rfc822 send intent; false
        // also when detached.
        return resInfoList.isNotEmpty()
    }

    /**
     * Records the same two events as sendEmail under the same session and menu id conditions, but
     * stays in the app by swapping in EmailFragment. The fragment swap runs even when the attached
     * check fails.
     */
    override fun showEmailDeflection(email: String, deflectionType: String?) {
        val activity = activity
        if (activity != null && isAdded) {
            // If deflection type is present, then send deflected to email event
            if (!deflectionType.isNullOrEmpty()) {
                val deflectedEventManager = Injection.provideDeflectedEventManager(activity)
                deflectedEventManager.refresh()
                val sessionId = deflectedEventManager.sessionId
                if (sessionId != null) {
                    val menuId = deflectedEventManager.menuId
                    if (menuId > 0) {
                        deflectedEventManager.sendEvent(SendDeflectedEvent.RequestValues(DeflectedEventRequest.createFromEvents(
                            DeflectedEventData.createDeflectedToEmailEvent(sessionId, deflectionType, email, menuId))))
                    }
                }
            }

            // Send email selected event
            val deflectedEventManager = Injection.provideDeflectedEventManager(activity)
            deflectedEventManager.refresh()
            val sessionId = deflectedEventManager.sessionId
            if (sessionId != null) {
                val menuId = deflectedEventManager.menuId
                if (menuId > 0) {
                    val deflectedFromCall = deflectedEventManager.isEmailEnhancementEnabled
                    deflectedEventManager.sendEvent(SendDeflectedEvent.RequestValues(DeflectedEventRequest.createFromEvents(
                        DeflectedEventData.createEmailSelectedEvent(sessionId, menuId, email, deflectionType, deflectedFromCall))))
                }
            }
        }

        // Replace current view with email Fragment
        val fragment = EmailFragment()
        val bundle = Bundle()
        bundle.putString("customer_email", email)
        bundle.putString("email_deflection_type", deflectionType)
        // Fixed to false here, unlike the email-selected event, whose flag comes from the manager.
        bundle.putBoolean("deflected_from_call", false)
        fragment.arguments = bundle

        FragmentHelper.replaceFragment(this, fragment, "EmailFragment")
    }

    override fun showNoEmailClientError() {
        Toast.makeText(activity, R.string.ujet_error_no_email_client, Toast.LENGTH_LONG).show()
    }

    override fun openExternalUrl(url: String, deflectionType: String?) {
        val activity = activity

        if (activity == null || !isAdded) {
            return
        }
        val intent = Intent(Intent.ACTION_VIEW,
            Uri.parse(url))

        try {
            // The link is recorded before launching, so it is logged even when no activity can
            // open it.
            Injection.provideDeflectedEventManager(activity).recordExternalLink(url, deflectionType)

            startActivity(intent)

            // Set only after startActivity returns; if no handler exists the toast is shown and
            // the flag stays false, so this screen remains.
            externalLinkOpened = true
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.ujet_invalid_url_message, Toast.LENGTH_LONG)
                .show()
            Logger.d("Invalid url configured in external deflection link")
        }
    }

    override fun showMenuDisabledDialog() {
        if (!isAdded) {
            return
        }
        val message = getString(R.string.ujet_menu_disabled)
        val alertDialogFragment =
            AlertDialogFragment.newInstance(BUNDLE_TAG, 1000, message, true)
        alertDialogFragment.show(parentFragmentManager, "AlertDialogFragment")
    }

    override fun setPendingCall(menuId: Int, reason: String?) {
        val context = activity?.applicationContext ?: return
        // Saves the menu id and reason for the voicemail start made later by closeToVoicemail;
        // nothing is saved when detached.
        RecordingPermissionUtils.saveRecordingRequest(menuId, reason, context)
    }

    override fun showMessage(message: String) {
        val fragment = MessageFragment()
        val bundle = Bundle()
        bundle.putString("title", null)
        bundle.putString("message", message)
        fragment.arguments = bundle
        // Unlike the other transitions, this one clears the back stack, so back navigation cannot
        // return to the loading screen.
        FragmentHelper.replaceFragmentClearingBackStack(this, fragment, "MessageFragment")
    }

    override fun finish() {
        activity?.finish()
    }

    override fun showPsa(channelType: ChannelType, menuId: Int) {
        val fragment = PsaFragment.newInstance(channelType, menuId)
        FragmentHelper.replaceFragment(this, fragment, "PSA Fragment")
    }

    override fun showPsaFragment(email: String, emailDeflectionType: String?) {
        // Always the email channel here, passed by name alongside the email and deflection type.
        val channelType: ChannelType = ChannelType.ChannelEmail
        val fragment = PsaFragment()
        val bundle = Bundle()
        bundle.putString("psa_channel_type", channelType.name)
        bundle.putString("psa_email", email)
        bundle.putString("psa_deflection_type", emailDeflectionType)
        fragment.arguments = bundle
        FragmentHelper.replaceFragment(this, fragment, "PSA Fragment")
    }

    override fun showManualRedirectionInput(phoneNumber: String?) {
        // Uses the fixed "manual_redirection" type and hides the skip button; a non-empty phone
        // number is logged as an over-capacity event.
        logDeflectionEvent("manual_redirection", "phone", phoneNumber)
        val fragment = PhoneNumberInputFragment.newInstance(phoneNumber, false, "manual_redirection")
        FragmentHelper.replaceFragment(this, fragment, "PhoneNumberInputFragment")
    }

    override fun showConnectivityError() {
        if (!isAdded) {
            return
        }
        val message = getString(R.string.ujet_error_insufficient_data_connectivity)
        val alertDialogFragment =
            AlertDialogFragment.newInstance(BUNDLE_TAG, 1000, message, true)
        alertDialogFragment.show(parentFragmentManager, "AlertDialogFragment")
    }

    override fun showRecordingConfirmation() {
        val activity = activity
        if (activity == null || !isAdded) {
            return
        }
        var message = getString(R.string.ujet_ask_to_record_description,
            ApplicationUtil.getAppLabel(activity.applicationContext))
        // Converting the markdown to Spanned and then to String keeps the rendered text but drops
        // its formatting spans.
        message = MarkdownUtil.toSpanned(message).toString()
        val title = getString(R.string.ujet_channel_title)
        val confirmButton = getString(R.string.ujet_common_yes)
        val cancelButton = getString(R.string.ujet_common_no)
        val confirmationDialogFragment =
            ConfirmationDialogFragment.newInstance(BUNDLE_TAG,
                1007,
                title,
                message,
                confirmButton,
                cancelButton)
        confirmationDialogFragment.show(parentFragmentManager, "Confirmation Dialog Fragment")
    }

    override fun startChatService(menuId: Int) {
        val activity = activity
        if (activity == null || !isAdded) {
            return
        }
        // The activity is finished first and still used as the context to start the chat service
        // in the foreground, with the menu id as its only extra.
        activity.finish()
        val chatServiceIntent = Intent(activity, UjetChatService::class.java)
        chatServiceIntent.putExtra("menu_id", menuId)
        ContextCompat.startForegroundService(activity, chatServiceIntent)
    }

    override fun restartActivity() {
        val activity = activity ?: return
        // The intent is taken before finishing so the same launch can be repeated as a fresh
        // activity.
        val intent = activity.intent
        activity.finish()
        startActivity(intent)
    }

    /**
     * A non-empty param replaces the given deflection type with "over_capacity" and adds param as
     * the subject. For example, a phone action with a number records ("over_capacity", "phone",
     * number); with a null number it records (deflectionType, "phone").
     */
    fun logDeflectionEvent(deflectionType: String?, action: String, param: String?) {
        val activity = activity
        if (activity == null || !isAdded) {
            return
        }
        // If there is a param, log it as an over capacity deflection
        if (!param.isNullOrEmpty()) {
            val deflectedEventManager = Injection.provideDeflectedEventManager(activity)
            deflectedEventManager.recordEventWithSubject("over_capacity", action, param)
        } else {
            val deflectedEventManager = Injection.provideDeflectedEventManager(activity)
            deflectedEventManager.recordEvent(deflectionType, action)
        }
    }

    companion object {
        /**
         * Serves both as the result key this fragment listens on and as the key handed to the
         * dialogs it shows, so their results reach onResultReceived.
         */
        const val BUNDLE_TAG = "LoadingStateFragment"
        const val FETCH_MENU_DETAILS = "fetch_menu_details"
        const val ZERO_VALUE = 0
    }
}
