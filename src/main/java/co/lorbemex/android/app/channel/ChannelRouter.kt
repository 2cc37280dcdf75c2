/*
 * Routes a chosen support menu and channel to its flow: email, instant, PSTN, scheduled or
 * voicemail calls, chat, external links and menu redirections. Every step that needs an Activity
 * goes through getActivity, which returns nothing once the fragment is no longer added.
 * setDelegate must run first, because it registers the fragment-result listener and the permission
 * launcher. Channels that need audio request permission, and the launcher callback then replays
 * selectChannel or the temporary redirect. Calls without a reason may first show a record-consent
 * dialog, whose answer returns through the result listener. resume, handleBack, unregisterReceiver
 * and destroy tie the router to the screen's lifecycle.
 */
package co.lorbemex.android.app.channel

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.UjetErrorCode
import co.lorbemex.android.activity.incomingcall.UjetScheduleTimePickerActivity
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.call.incall.InCallFragment
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputFragment
import co.lorbemex.android.app.call.scheduled.timepicker.ScheduleTimePickerFragment
import co.lorbemex.android.app.chat.ChatFragment
import co.lorbemex.android.app.chat.UjetChatActivity
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.confirmation.ConfirmationDialogFragment
import co.lorbemex.android.app.loadingstate.ChannelType
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.deflectedevent.usecase.SendDeflectedEvent
import co.lorbemex.android.clean.domain.execute
import co.lorbemex.android.clean.domain.executeImmediate
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetMenuPath
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventData
import co.lorbemex.android.clean.entity.deflectedevent.DeflectedEventRequest
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.entity.menu.MenuContactOption
import co.lorbemex.android.clean.entity.menu.channel.Channel
import co.lorbemex.android.clean.entity.menu.channel.ChatChannel
import co.lorbemex.android.clean.entity.menu.channel.EmailChannel
import co.lorbemex.android.clean.entity.menu.channel.ExternalDeflectionLinks
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel
import co.lorbemex.android.clean.entity.menu.channel.PstnCallChannel
import co.lorbemex.android.clean.entity.menu.channel.ScheduledCallChannel
import co.lorbemex.android.clean.entity.menu.channel.VoicemailChannel
import co.lorbemex.android.clean.entity.psa.PreSessionSmartActionSetting
import co.lorbemex.android.clean.presentation.deflectedevent.DeflectedEventManager
import co.lorbemex.android.clean.presentation.email.EmailFragment
import co.lorbemex.android.clean.presentation.message.MessageFragment
import co.lorbemex.android.clean.presentation.psa.PsaFragment
import co.lorbemex.android.common.util.ApplicationUtil
import co.lorbemex.android.common.util.EmailUtil
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.common.util.PermissionUtil
import co.lorbemex.android.common.util.PsaUtil
import co.lorbemex.android.common.util.RecordingPermissionUtils
import co.lorbemex.android.common.util.ServiceUtil
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.data.constant.EmailDeflectionType
import co.lorbemex.android.data.model.WaitTimes
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.receiver.NetworkConnectionReceiver
import co.lorbemex.android.service.UjetCallService
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.routers.PsaRouter
import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Deals with common actions for selecting channel in various modules.
 */
class ChannelRouter(internal val fragment: Fragment?,
                    private val hostActivity: FragmentActivity?,
                    private val configuration: Configuration,
                    private val ujetContext: UjetContext,
                    private val localRepository: LocalRepository,
                    private val uploadRepository: UploadRepository,
                    private val getCompany: GetCompany,
                    private val apiManager: ApiManager,
                    private val useCaseHandler: UseCaseHandler,
                    private val getMenus: GetMenus,
                    private val getMenuPath: GetMenuPath,
                    private val getSelectedMenu: GetSelectedMenu,
                    private val chooseLanguage: ChooseLanguage,
                    private val deflectedEventManager: DeflectedEventManager) {

    /**
     * Receives the dialog results this router does not handle and any dismissal requests. destroy
     * clears it, so later results go nowhere.
     */
    private var delegate: Delegate? = null
    /**
     * The selected menu and channel are kept so the permission callback can replay selectChannel
     * after the user grants audio access.
     */
    private var selectedMenu: Menu? = null
    private var selectedChannel: Channel? = null
    /**
     * Set when handleRedirection meets a temporary redirect. A later permission grant then
     * connects a call for the selected menu instead of replaying selectChannel.
     */
    private var temporaryRedirect = false
    private var company: Company? = null
    /**
     * True only when the root menus came from cache and the first root menu is a leaf. The
     * GetMenus callback started in selectChannel writes it. It is read when the consent dialog is
     * cancelled, when permission is denied, and for scheduled calls.
     */
    private var rootMenuIsLeaf = false
    private var rootMenusCached = false
    /**
     * Set for each link opened in selectChannel. When it is true together with rootMenusCached,
     * the second button of the external-link dialog closes the activity instead of dismissing.
     */
    private var singleExternalLink = false
    /**
     * Becomes true only when the delayed task posted in openExternalLink runs. handleBack then
     * finishes the activity without asking.
     */
    private var linkOpened: Boolean = false
    private var psaEnabled: Boolean = false
    private var emailEnhancementEnabled: Boolean = false
    /**
     * Set after shareFiles launches the email chooser. handleBack on a PsaFragment then clears the
     * pre-session state and closes the activity.
     */
    private var emailChooserShown: Boolean = false
    /**
     * True when the menu's recording option is "record_ask_user". connectCall then shows the
     * consent dialog before a call that has no reason.
     */
    private var askToRecord: Boolean = false
    /**
     * Set as soon as a link viewer starts. It selects the link-aware branch of handleBack.
     */
    private var externalLinkOpened = false
    /**
     * Created in registerResultListeners. A permission request before setDelegate has run with a
     * tagged fragment throws UninitializedPropertyAccessException, as lateinit requires.
     */
    private lateinit var permissionResultLauncher: ActivityResultLauncher<Array<String>>

    /**
     * startCall consults it through isOffline. resume registers it and unregisterReceiver releases
     * it with the screen.
     */
    private val networkReceiver = NetworkConnectionReceiver(null, null)
    /**
     * Guards against registering or unregistering the receiver twice.
     */
    private var networkReceiverRegistered = false
    /**
     * Main-looper handler for the delayed link flag. handleBack and destroy drop its pending
     * tasks.
     */
    internal val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Receives what the router does not settle itself. onResult gets fragment results whose
     * request code is neither 1004 nor 1009. onDismiss is called when the router wants its owner
     * to close the current screen.
     */
    interface Delegate {

        fun onResult(requestKey: String, bundle: Bundle)
        fun onDismiss()
    }

    /**
     * Builds a fresh callback for each request. rootMenuIsLeaf needs both a cached response and a
     * leaf first menu, and an empty or null menu list gives false through getOrNull and the elvis.
     * An error resets only rootMenusCached.
     */
    private fun getCachedRootMenusCallback() = object : UseCase.UseCaseCallback<GetMenus.ResponseValue> {
        override fun onSuccess(response: GetMenus.ResponseValue) {
            rootMenusCached = response.isCached
            rootMenuIsLeaf = rootMenusCached && response.menus?.getOrNull(0)?.isLeafMenu ?: false
        }

        override fun onError() {
            rootMenusCached = false
        }
    }

    /**
     * Keeps emailEnhancementEnabled in step with the company setting, and a missing company or an
     * error leaves it false. selectChannel later overwrites this flag from its own company
     * argument.
     */
    private fun refreshIsEmailEnhancementEnabled() = object : UseCase.UseCaseCallback<GetCompany.ResponseValue> {
        override fun onSuccess(response: GetCompany.ResponseValue) {
            emailEnhancementEnabled = response.company?.isEmailEnhancementEnabled ?: false
        }

        override fun onError() {
            emailEnhancementEnabled = false
        }
    }

    /**
     * Must be called before any channel is selected, since it also registers the result listener
     * and the permission launcher. It then starts two fetches through the use-case handler:
     * GetCompany with RequestValues(true, 0) for the enhancement flag, and GetSelectedMenu for the
     * context's menu key to set askToRecord. Until they return, both flags keep their false
     * defaults.
     */
    internal fun setDelegate(delegate: Delegate) {
        this.delegate = delegate
        registerResultListeners()
        useCaseHandler.execute(
            getCompany, GetCompany.RequestValues(true, 0),
            refreshIsEmailEnhancementEnabled()
        )
        useCaseHandler.execute(getSelectedMenu, GetSelectedMenu.RequestValues(ujetContext.menuKey),
            object : UseCase.UseCaseCallback<GetSelectedMenu.ResponseValue> {
                override fun onSuccess(response: GetSelectedMenu.ResponseValue) {
                    askToRecord = isAskToRecord(response.menu?.recordingOption)
                }

                override fun onError() {
                    askToRecord = false
                }
            })
    }

    /**
     * isGranted is the user's answer in the record-consent dialog (first button true, second
     * false), not an OS permission. For example, askToRecord true with Yes stores
     * "recording_permission_granted", while askToRecord false always stores
     * "recording_permission_not_asked".
     */
    private fun onRecordingPermissionResult(isGranted: Boolean) {
        val recordState = if (askToRecord) {
            mapRecordingState(isGranted)
        } else {
            "recording_permission_not_asked"
        }
        getActivity()?.let { activity ->
            RecordingPermissionUtils.saveRecordingState(
                recordState,
                activity.applicationContext
            )
        }
        // The pending call is rebuilt from RecordingPermissionUtils preferences, where connectCall
        // saved the request before showing the dialog. A missing menu id arrives as Int.MIN_VALUE
        // and a missing reason as null.
        val activity = getActivity() ?: return
        val call =
            RecordingPermissionUtils.getPreferences(activity.applicationContext)
        startCall(
            call.getInt("menu_id", Int.MIN_VALUE),
            call.getString("voice_mail_reason", null)
        )
    }

    /**
     * Runs once the launcher callback finds audio access. A temporary redirect saves the request
     * and connects with the "temporary_redirection" reason, so connectCall skips the wait-time and
     * consent steps. Otherwise selectChannel is replayed with the remembered menu, channel and
     * company.
     */
    private fun onCallPermissionsGranted2() {
        if (temporaryRedirect) {
            selectedMenu?.id?.let { menuId ->
                val activity: Activity? = getActivity()
                if (activity != null) {
                    val applicationContext: Context = activity.applicationContext
                    RecordingPermissionUtils.saveRecordingRequest(
                        menuId,
                        "temporary_redirection",
                        applicationContext
                    )
                }
                connectCall(menuId, "temporary_redirection")
            }
        } else {
            val menu = selectedMenu
            val channel = selectedChannel

            // Only selectChannel sets both values, so a grant without a prior selection is only
            // logged.
            if (menu == null || channel == null) {
                Logger.warning("onCallPermissionsGranted() called while selectedMenu=$menu, selectedChannel=$channel")
            } else {
                selectChannel(menu, channel, company)
            }
        }
    }

    /**
     * From API 31 (S) BLUETOOTH_CONNECT is requested together with RECORD_AUDIO, because that
     * permission exists only from that level. Earlier versions ask for RECORD_AUDIO alone. Results
     * arrive in the launcher callback from registerResultListeners.
     */
    private fun requestCallPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionResultLauncher.launch(
                arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
            )
        } else {
            permissionResultLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
        }
    }

    /**
     * Both registrations need a fragment with a tag, because the tag is the result key the
     * confirmation dialogs are created with. Without either, nothing is registered and
     * permissionResultLauncher stays uninitialised. AndroidX accepts registerForActivityResult
     * only before the fragment is past its created state.
     */
    private fun registerResultListeners() {

        // listen for channel result
        val fragment = fragment ?: return
        val requestKey = fragment.tag ?: return
        fragment.parentFragmentManager.setFragmentResultListener(requestKey, fragment) { resultKey, bundle ->
            if (requestKey == resultKey) {
                val resultCode = bundle.getInt("result_code")
                // 1004 is the request code of the record-consent dialog shown in connectCall, and
                // 1009 that of the external-link dialog shown in handleBack. Every other code goes
                // to the delegate.
                when (bundle.getInt("request_code")) {
                    1004 -> {
                        if (resultCode == Activity.RESULT_OK) {
                            if (bundle.getBoolean("extras_first_button_clicked", false)) {
                                onRecordingPermissionResult(true)
                            } else if (bundle.getBoolean("extras_second_button_clicked", false)) {
                                onRecordingPermissionResult(false)
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED && rootMenuIsLeaf && hasSingleChannel) {
                            if (this.fragment?.isAdded == true) {
                                getActivity()?.finish()
                            }
                        }
                    }
                    // The first button on the link dialog closes the activity. The second closes
                    // it only when the root menus were cached and the opened link was the lone
                    // link of a single channel. Otherwise the delegate is asked to dismiss, as on
                    // cancel.
                    1009 -> {
                        if (resultCode == Activity.RESULT_OK) {
                            if (bundle.getBoolean(
                                    "extras_first_button_clicked",
                                    false
                                )
                            ) {
                                getActivity()?.finish()
                            } else if (bundle.getBoolean(
                                    "extras_second_button_clicked",
                                    false
                                )
                            ) {
                                if (rootMenusCached && singleExternalLink) {
                                    getActivity()?.finish()
                                } else {
                                    delegate?.onDismiss()
                                }
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            delegate?.onDismiss()
                        }
                    }
                    else -> delegate?.onResult(resultKey, bundle)
                }
            }
        }

        permissionResultLauncher = fragment.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            // The grant map passed in is not read; access is re-checked through
            // PermissionUtil.hasAudioPermissions. Without an added fragment the result is dropped.
            val applicationContext = getActivity()?.applicationContext ?: return@registerForActivityResult
            Logger.info("permission result")
            if (PermissionUtil.hasAudioPermissions(applicationContext)) {
                onCallPermissionsGranted2()
            } else {
                val activity = getActivity() ?: return@registerForActivityResult
                // Asks the language use case to apply the chosen locale to the activity, then
                // shows the denial toast.
                applyLanguage()
                Toast.makeText(
                    activity,
                    R.string.ujet_error_ujet_audio_permission_denied_android,
                    Toast.LENGTH_LONG
                ).show()

                // Denial leaves the screen only on a ChannelFragment. By Kotlin precedence the
                // test reads as (menu set and exactly one enabled channel) or (menu has a
                // redirect). For example, a menu with two enabled channels and no redirect keeps
                // the user on the channel list.
                if (this.fragment is ChannelFragment) {
                    val menu = selectedMenu
                    val availableChannels =
                        menu?.channels?.computeEnabledChannels(company)
                    if (menu != null &&
                        availableChannels != null &&
                        availableChannels.size == 1 ||
                        selectedMenu?.redirect != null) {

                        // With a leaf root menu the whole activity closes. Otherwise the top
                        // back-stack entry is popped immediately.
                        if (rootMenuIsLeaf) {
                            getActivity()?.finish()
                        } else {
                            this.fragment?.parentFragmentManager?.popBackStackImmediate()
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs through the use-case handler. In its callback the locale is applied only if the
     * fragment is still added when the language code arrives.
     */
    private fun applyLanguage() {
        useCaseHandler.execute(chooseLanguage, ChooseLanguage.RequestValues()) {
            val languageCode = it.languageCode
            getActivity()?.let { activity ->
                LocaleUtil.setLocale(activity, languageCode)
            }
        }
    }

    /**
     * Precedence is the pre-session smart action screen first, then the enhanced EmailFragment,
     * then a plain email intent. The PSA and enhanced paths cast the router's fragment to
     * BaseFragment, so it must be one. Only the enhanced and plain paths send deflected events
     * here.
     */
    private fun startEmailFlow(email: String, title: String?, deflectionType: String?) {
        SmartActionManager.channelType = ChannelType.ChannelEmail
        val baseFragment = this.fragment as BaseFragment

        if (psaEnabled) {
            val psaFragment = PsaFragment()
            psaFragment.arguments = Bundle().apply {
                putString("psa_channel_type", "ChannelEmail")
                putString("psa_email", email)
                putString("psa_deflection_type", deflectionType)
                putString("psa_email_title", title)
            }
            PsaRouter.showPsaFragment(baseFragment, psaFragment)
        } else if (emailEnhancementEnabled) {
            Logger.info("start enhanced email support")
            sendDeflectedEvent(email, deflectionType)
            val fragment = EmailFragment()
            fragment.arguments = Bundle().apply {
                putString("customer_email", email)
                putString("email_deflection_type", deflectionType)
                putBoolean("deflected_from_call", false)
            }
            FragmentHelper.replaceFragment(this.fragment as BaseFragment, fragment, "EmailFragment")
        } else {
            sendEmailWithSubject(email, title, deflectionType)
        }
    }

    /**
     * The title is wrapped in brackets before it goes into the subject resource: title "Billing"
     * becomes the format argument "[Billing]". The events are sent before the mail app opens.
     */
    private fun sendEmailWithSubject(email: String, title: String?, deflectionType: String?) {
        val activity = getActivity() ?: return

        sendDeflectedEvent(email, deflectionType)

        val subject = activity.getString(R.string.ujet_email_subject, "[%s]".format(title))
        EmailUtil.sendEmail(activity, email, subject)
    }

    /**
     * The link is recorded with the deflected event manager before the viewer starts, so it stays
     * recorded even when no activity handles the URI. In that case the user sees a toast and no
     * flag changes. On success externalLinkOpened is set at once, and linkOpened only after
     * EXTERNAL_LINK_DELAY_MS on the main handler.
     */
    internal fun openExternalLink(link: String, deflectionType: String?) {
        val activity = getActivity() ?: return

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        try {
            Injection.provideDeflectedEventManager(activity).recordExternalLink(link, deflectionType)
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                R.string.ujet_invalid_url_message,
                Toast.LENGTH_LONG
            ).show()

            Logger.debug("Invalid url configured in external deflection link")
            return
        }

        externalLinkOpened = true
        handler.postDelayed({
            linkOpened = true
        }, EXTERNAL_LINK_DELAY_MS)

    }

    /**
     * @param useMailtoSelector Whether to restrict the intent to email apps through a mailto: selector
     * instead of accepting any type.
     */
    private fun createEmailIntent(attachments: ArrayList<Uri?>, useMailtoSelector: Boolean): Intent? {
        // Recipient, title and deflection type come from the pre-session smart action values
        // stored through PsaUtil. Without a stored email no intent is built and no event is sent.
        val activity = getActivity() ?: return null

        val applicationContext = activity.applicationContext
        val email = PsaUtil.getPsaEmail(applicationContext)
        val title = PsaUtil.getPsaTitle(applicationContext)
        val deflectionType = PsaUtil.getPsaDeflectionType(applicationContext)

        if (email == null) {
            return null
        }

        // Each call sends the deflected events. shareFiles builds a second intent on its fallback
        // path, which sends them again.
        sendDeflectedEvent(email, deflectionType)

        // A mailto: SENDTO selector limits the handlers to email apps
        val mailtoIntent = Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse("mailto:") }

        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))

            // Body text is added only when the PSA HTML body is non-empty. It is that body
            // followed by the standard EmailUtil body, put in twice: as spanned text for
            // EXTRA_TEXT and as raw HTML for EXTRA_HTML_TEXT.
            val htmlBody = EmailUtil.buildPsaEmailBody(activity)
            if (htmlBody.isNotEmpty()) {
                putExtra(Intent.EXTRA_TEXT, EmailUtil.htmlToSpanned(htmlBody + EmailUtil.buildEmailBody(activity)))
                putExtra(Intent.EXTRA_HTML_TEXT, htmlBody + EmailUtil.buildEmailBody(activity))
            }

            if (!title.isNullOrEmpty()) {
                val subject = activity.getString(R.string.ujet_email_subject, "[" + title + "]")
                putExtra(Intent.EXTRA_SUBJECT, subject)
            }

            if (useMailtoSelector) {
                selector = mailtoIntent
            } else {
                type = "*/*"
            }

            // Attachments go in as the ArrayList extra. Entries whose URI creation failed are
            // Uri.EMPTY here; they are not dropped.
            if (!attachments.isEmpty()) {
                putExtra(Intent.EXTRA_STREAM, attachments)
            }
        }

        return intent
    }

    /**
     * All activity access goes through this method. The host activity is returned only while the
     * fragment is added, so a detached or null fragment turns every dependent step into a no-op.
     */
    private fun getActivity(): Activity? {
        return if (fragment?.isAdded == true) hostActivity else null
    }

    /**
     * Nothing happens unless the fragment is added, and the menu is stored for the permission
     * callback. A URL opens a viewer and finishes the activity. A phone number opens the number
     * screen and clears the back stack. A message shows in MessageFragment, also clearing the back
     * stack. A temporary redirect connects a call once audio permission exists. A contact option
     * matching none of these is ignored.
     */
    fun handleRedirection(selectedMenu: Menu, redirection: MenuContactOption) {
        if (fragment?.isAdded == true) {

            this.selectedMenu = selectedMenu

            when {
                redirection.isUrl -> {
                    deflectedEventManager.addEventDetail("url", redirection.data)

                    val url = redirection.data
                    getActivity()?.let { activity ->
                        try {
                            activity.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url)
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            // No app opens the URL: the screen stays, as for an external link.
                            Toast.makeText(activity, R.string.ujet_invalid_url_message, Toast.LENGTH_LONG).show()
                            return@let
                        }
                        // Reached only when the viewer started, after which the support activity
                        // closes.
                        getActivity()?.finish()
                    }

                }
                redirection.isPhoneNumber -> {
                    // Empty or null data falls back to configuration.fallbackPhoneNumber. Either
                    // number is logged under "manual_redirection" before the screen opens.
                    val phoneNumber = if (!redirection.data.isNullOrEmpty()) {
                        val currentPhoneNumber = redirection.data
                        recordLogged("manual_redirection", "phone", currentPhoneNumber)
                        currentPhoneNumber
                    } else {
                        val fallback = configuration.fallbackPhoneNumber
                        recordLogged("manual_redirection", "phone", fallback)
                        fallback
                    }
                    val f = PhoneNumberInputFragment.newInstance(phoneNumber, false, "manual_redirection")
                    FragmentHelper.replaceFragmentClearingBackStack(fragment as BaseFragment, f, "PhoneNumberInputFragment")

                }
                redirection.isMessage -> {
                    deflectedEventManager.addEventDetail("message", null)
                    val message = redirection.data
                    val f = MessageFragment()
                    f.arguments = Bundle().apply {
                        putString("title", null)
                        putString("message", message)
                    }
                    FragmentHelper.replaceFragmentClearingBackStack(fragment as BaseFragment, f, "MessageFragment")
                }
                redirection.isTemporaryRedirect -> {
                    // Set before the permission check, so a grant through the launcher takes the
                    // temporary-redirect branch of onCallPermissionsGranted2.
                    temporaryRedirect = true
                    val hasAudioPermissions = getActivity()?.applicationContext?.let {
                        PermissionUtil.hasAudioPermissions(it)
                    } ?: false
                    if (!hasAudioPermissions) {
                        requestCallPermissions()
                    } else {
                        // With permission already present, the request is saved and the call
                        // connects at once. The non-null reason makes connectCall skip the consent
                        // dialog.
                        val selectedMenuId = selectedMenu.id
                        getActivity()?.applicationContext?.let { activity ->
                            RecordingPermissionUtils.saveRecordingRequest(
                                selectedMenuId, "temporary_redirection",
                                activity
                            )
                        }
                        connectCall(selectedMenuId, reason = "temporary_redirection")
                    }
                }
            }
        }
    }

    /**
     * Whether the selected menu has exactly one enabled channel and the single channel page is not forced
     */
    val hasSingleChannel: Boolean
        get() {
            // Passes null as the company to computeEnabledChannels, whereas the permission
            // callback passes the stored company. One enabled channel with
            // showSingleChannelEnabled false gives true. The same menu with that setting true
            // gives false.
            val channels = selectedMenu?.channels?.computeEnabledChannels(null)
            return (channels != null && channels.size == 1
                    && !configuration.showSingleChannelEnabled)
        }

    /**
     * Entry point for a channel choice, re-entered by onCallPermissionsGranted2 after a grant. It
     * stores menu, channel and company, re-derives the email and recording flags, and refreshes
     * the cached-root flags through GetMenus. It then applies any pre-session setting and
     * dispatches on the channel type. A channel type not handled below does nothing.
     */
    fun selectChannel(menu: Menu, channel: Channel, company: Company?) {

        selectedMenu = menu
        selectedChannel = channel
        this.company = company

        // Overrides the value fetched in setDelegate, and a null company turns enhancement off.
        emailEnhancementEnabled = company?.isEmailEnhancementEnabled ?: false

        val recordingOption = menu.recordingOption
        askToRecord = isAskToRecord(recordingOption)
        val c = ujetContext.menuKey
        // Runs GetMenus for the context's menu key. Its callback updates rootMenusCached and
        // rootMenuIsLeaf, which later decisions read.
        useCaseHandler.execute(
            getMenus, GetMenus.RequestValues(false, c, true),
            this.getCachedRootMenusCallback()
        )

        // check pre-session smart actions, if any
        val setting: PreSessionSmartActionSetting? = menu.sdkMenuSetting.preSessionSmartActionSetting
        // A pre-session smart action setting primes SmartActionManager and recomputes psaEnabled
        // for this menu and channel. Without a setting, psaEnabled keeps its previous value.
        if (setting != null) {
            SmartActionManager.applyPreSessionSettings(setting)
            SmartActionManager.updateEnabledTypes(setting)
            SmartActionManager.pendingPhotoRequest = setting.photoRequest
            psaEnabled = setting.isEnabledFor(menu, channel)
        }
        if (channel is EmailChannel) {

            var email = channel.email


            // An empty address counts as missing. Only the AFTER_HOURS deflection type falls back
            // to the company's support email. For any other type, no address means the activity
            // finishes.
            if (email != null && email.isEmpty()) {
                email = null
            }

            if (email == null && channel.deflectionType === EmailDeflectionType.AFTER_HOURS && company != null) {
                email = company.supportEmail
            }

            // The enum name is lower-cased with the default locale, so AFTER_HOURS becomes
            // "after_hours". It is null when the channel has no deflection type.
            val deflectionType: String? = channel.deflectionType?.name?.lowercase(Locale.getDefault())

            if (email != null && email.isNotEmpty()) {
                // With enhancement on, the flow starts at once with no title. Otherwise an app
                // must answer a message/rfc822 ACTION_SEND intent before the subject is looked up.
                if (emailEnhancementEnabled) {
                    this.startEmailFlow(email, null, deflectionType)
                } else {
                    getActivity()?.run {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "message/rfc822"

                        val resolveInfos = this.packageManager.queryIntentActivities(intent, 0)
                        if (resolveInfos.isNotEmpty()) {
                            // Try to get email subject from corresponding menu path
                            val emailParam = email
                            // The title is the menu path on success and the plain menu name on
                            // error. startEmailFlow still prefers the PSA screen when psaEnabled
                            // is set.
                            useCaseHandler.executeImmediate(getMenuPath,
                                GetMenuPath.RequestValues(
                                    menu.id,
                                    ujetContext.menuKey), {
                                this@ChannelRouter.startEmailFlow(emailParam, it.menuPath, deflectionType)
                            }, { // on error
                                this@ChannelRouter.startEmailFlow(emailParam, menu.name, deflectionType)
                            })
                        } else {
                            getActivity()?.let { activity ->
                                Toast.makeText(
                                    activity,
                                    R.string.ujet_error_no_email_client, Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            } else {
                // No usable address, so the activity closes.
                getActivity()?.run { finish() }
            }
        } else if (channel is InstantCallChannel) {
            // Instant calls need audio permission first. After a grant, the replay reaches this
            // branch again and routes the call channel through PsaRouter with the PSA flag.
            val audioPermissionGranted = getActivity()?.applicationContext?.let {
                PermissionUtil.hasAudioPermissions(it)
            } ?: false
            if (audioPermissionGranted) {

                SmartActionManager.communicationType = CommunicationType.IncomingCall
                PsaRouter.routeChannel(this, fragment as BaseFragment, psaEnabled, ChannelType.ChannelCall, menu)
            } else {
                requestCallPermissions()
            }
        } else if (channel is PstnCallChannel) {
            Logger.debug("PSTN call selected")

            val phoneNumber: String?
            val currentPhoneNumber = channel.phoneNumber
            // The number comes from the channel, else the company, else the configuration
            // fallback, and is logged with the channel's deflection reason. The
            // prevent-direct-call flag is false without a company. Unlike the redirect case, the
            // back stack is kept.
            val reason: String? = channel.deflectionReason
            if (!currentPhoneNumber.isNullOrEmpty()) {
                phoneNumber = currentPhoneNumber
                recordLogged(reason, "phone", phoneNumber)
            } else {
                phoneNumber = this.company?.phoneNumber ?: configuration.fallbackPhoneNumber
                recordLogged(reason, "phone", phoneNumber)
            }
            val preventDirectPstnCall = this.company?.isPreventDirectPstnCall ?: false
            val f = PhoneNumberInputFragment.newInstance(phoneNumber, preventDirectPstnCall, reason)
            FragmentHelper.replaceFragment(fragment as BaseFragment, f, "PhoneNumberInputFragment")

        } else if (channel is ScheduledCallChannel) {
            val isAudioPermissionGranted = getActivity()?.applicationContext?.let {
                PermissionUtil.hasAudioPermissions(it)
            } ?: false
            if (!isAudioPermissionGranted) {
                requestCallPermissions()
                return
            }

            // With a single channel under a leaf root menu, the time picker opens as its own activity
            val rootMenuOnly = rootMenuIsLeaf && hasSingleChannel

            // Record call attempt
            val reason = channel.scheduleDeflectionType
            // An empty or null schedule deflection type is not logged, but it is still passed on
            // to the time picker.
            if (reason != null && reason.isNotEmpty()) {
                recordLogged(
                    reason, "scheduled_call", null
                )
            }
            // Outside rootMenuOnly, the picker replaces the fragment. Otherwise the activity
            // finishes and UjetScheduleTimePickerActivity starts with the reason. rootMenuOnly
            // reads the flags that the GetMenus callback above writes.
            if (!rootMenuOnly) {
                val fragment = ScheduleTimePickerFragment()
                fragment.arguments = Bundle().apply {
                    putString("schedule_call_deflection_type", reason)
                }
                FragmentHelper.replaceFragment(this.fragment as BaseFragment, fragment, "ScheduleTimePickerFragment")
            } else {
                getActivity()?.let { activity ->
                    activity.finish()
                    UjetScheduleTimePickerActivity.start(activity, reason)
                }
            }

        } else if (channel is ChatChannel) {

            // Chat needs no permission check here. PsaRouter receives the router itself, the
            // fragment and the PSA flag.
            SmartActionManager.communicationType = CommunicationType.Chat
            PsaRouter.routeChannel(this, fragment as BaseFragment, psaEnabled, ChannelType.ChannelChat, menu)

        } else if (channel is VoicemailChannel) {
            val isAudioPermissionGranted = getActivity()?.applicationContext?.let {
                PermissionUtil.hasAudioPermissions(it)
            } ?: false

            if (isAudioPermissionGranted) {
                // The voicemail reason is passed as the reason, so connectCall skips the wait-time
                // snapshot and the consent dialog.
                connectCall(menu.id, reason = channel.voicemailReason)
            } else {
                requestCallPermissions()
            }

        } else if (channel is ExternalDeflectionLinks) {
            // Every enabled link with a non-empty URL opens in list order, so singleExternalLink
            // reflects the last one opened. isSingleLink counts disabled links too: a single
            // channel holding one enabled and one disabled link gives false.
            channel.links?.let { links ->
                for (link in links.filter { it.enabled } ) {
                    val isSingleLink = hasSingleChannel && links.size == 1

                    val url = link.url ?: continue
                    if (url.isNotEmpty()) {
                        Logger.info("start external deflection links")
                        singleExternalLink = isSingleLink
                        openExternalLink(url, link.deflectionType)
                    }
                }
            }
        }
    }

    /**
     * Without an activity nothing is recorded. A null subject uses the form without a subject,
     * which is what the scheduled-call log passes.
     */
    private fun recordLogged(reason: String?, type: String, subject: String?) {
        val applicationContext: Context = getActivity()?.applicationContext ?: return
        if (subject != null) {
            Injection.provideDeflectedEventManager(applicationContext)
                .recordEventWithSubject(reason, type, subject)
        } else {
            Injection.provideDeflectedEventManager(applicationContext)
                .recordEvent(reason, type)
        }
    }

    /**
     * Sends up to two events, each only when refresh() leaves a session id and a positive menu id.
     * A deflected-to-email event is sent only for a non-empty deflectionType, and an
     * email-selected event always. For example, "after_hours" with a session and menu id 7 sends
     * both, while a null type sends only the second.
     */
    internal fun sendDeflectedEvent(email: String, deflectionType: String?) {
        val activity = getActivity() ?: return

        // send deflected-to-email event when a deflection type is given
        if (deflectionType != null && deflectionType.isNotEmpty()) {
            val deflectedEventManager = Injection.provideDeflectedEventManager(activity)

            deflectedEventManager.refresh()

            val sessionId = deflectedEventManager.sessionId
            if (sessionId != null) {
                val menuId = deflectedEventManager.menuId
                if (menuId > 0) {
                    val eventData = DeflectedEventData.createDeflectedToEmailEvent(sessionId, deflectionType, email, menuId)
                    val requestValues = SendDeflectedEvent.RequestValues(
                        DeflectedEventRequest.createFromEvents(eventData)
                    )
                    deflectedEventManager.sendEvent(requestValues)
                }
            }
        }

        // send email_selected event
        val deflectedEventManager = Injection.provideDeflectedEventManager(activity)
        deflectedEventManager.refresh()

        val sessionId = deflectedEventManager.sessionId
        if (sessionId != null) {
            val menuId = deflectedEventManager.menuId
            if (menuId > 0) {
                // The email-selected event carries the manager's enhancement flag, not this
                // router's emailEnhancementEnabled.
                val enteredData = deflectedEventManager.isEmailEnhancementEnabled
                val eventData = DeflectedEventData.createEmailSelectedEvent(
                    sessionId,
                    menuId,
                    email,
                    deflectionType,
                    enteredData
                )
                val requestValues = SendDeflectedEvent.RequestValues(
                    DeflectedEventRequest.createFromEvents(eventData)
                )
                deflectedEventManager.sendEvent(requestValues)
            }
        }
    }

    /**
     * Applies the chosen language, then turns each pending smart-action media file into a content
     * URI under the given authority. It tries three things in turn: a chooser over the
     * mailto-restricted intent, a direct start of the unrestricted intent, then
     * EmailUtil.sendEmail with the subject and no attachments. Only the chooser sets
     * emailChooserShown.
     */
    fun shareFiles(authority: String) {
        applyLanguage()
        getActivity()?.let { context ->
            val attachments: ArrayList<Uri?> = ArrayList<Uri?>()
            val files: List<MediaFile> = SmartActionManager.pendingMedia
            for (file in files) {
                val mediaFile: File? = file.getFile()
                // Files for which getFile returns null are skipped. Files whose URI fails are kept
                // as Uri.EMPTY.
                if (mediaFile != null) {
                    attachments.add(
                        getFileUri(
                            context.applicationContext,
                            authority,
                            mediaFile
                        )
                    )
                    Logger.info("File " + mediaFile.name + " exists: " + mediaFile.exists()
                            + "  can read: " + mediaFile.canRead())
                }
            }
            val activity = getActivity() ?: return
            // A null intent means no PSA email is stored or the fragment is gone, so the method
            // stops.
            val intent = createEmailIntent(attachments, true) ?: return

            // Let app chooser decide what's the default email application
            val packageManager = getActivity()?.packageManager
            if (packageManager != null && intent.resolveActivityInfo(packageManager, 0) != null) {
                activity.startActivity(
                    Intent.createChooser(
                        intent, activity.getString(R.string.ujet_email_send_to)
                    )
                )
                emailChooserShown = true
                return
            }

            // Reached when no activity resolves the selector intent. Building this intent re-sends
            // the deflected events.
            val fallbackIntent = createEmailIntent(attachments, false)
            if (fallbackIntent?.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(fallbackIntent)
                return
            }

            val applicationContext: Context = activity.applicationContext
            val email = PsaUtil.getPsaEmail(applicationContext)

            // Last resort, without attachments. With no PSA email nothing opens.
            if (email != null) {
                val title: String? = PsaUtil.getPsaTitle(activity.applicationContext)
                val subject = activity.getString(
                    R.string.ujet_email_subject,
                    String.format("[%s]", title)
                )
                EmailUtil.sendEmail(
                    activity,
                    email,
                    subject
                )
            }
        }
    }

    /**
     * A normal call passes a null reason; voicemail and temporary redirects pass one. A null
     * reason refreshes the expected wait time and may ask for recording consent. A non-null reason
     * saves the request and starts the call directly.
     */
    internal fun connectCall(menuId: Int, reason: String?) {
        if (reason == null) {
            // Snapshot expected wait time
            val repository: LocalRepository = localRepository

            val apiManager = apiManager

            val waitTime: Int = repository.callRepository.expectedWaitTime
            val languageCode: String? = repository.getUserPreferredLanguage()

            // A stored wait time of 0 means no snapshot yet, so it is fetched. Otherwise only the
            // expiry is renewed from the stored value. Without a preferred language the device
            // language is asked for.
            if (waitTime == 0) {
                // The callback stores the seconds and an expiry. A non-200 status, an empty body
                // or a failure falls back to 86400 seconds.
                apiManager.getWaitTimes(menuId, languageCode ?: Locale.getDefault().language, object : ApiCallback<WaitTimes> {
                    override fun onResponse(request: HttpRequest, response: ApiResponse<WaitTimes>) {
                        var seconds: Int = 86400
                        val waitTimes = response.body
                        if (response.statusCode == 200 && waitTimes != null) {
                            seconds = waitTimes.seconds
                        }
                        // The expiry is now plus the larger of 30 and the wait in seconds, in
                        // milliseconds. A 12 s wait gives now + 30000 ms, and 120 s gives now +
                        // 120000 ms.
                        val expiry: Long = System.currentTimeMillis() + 30.coerceAtLeast(seconds) * 1000L
                        repository.callRepository
                            ?.setExpectedWaitTime(seconds)
                        repository.callRepository
                            ?.setWaitTimeUpdateTime(expiry)
                    }

                    override fun onFailure(request: HttpRequest, ex: Throwable) {
                        val expiry = System.currentTimeMillis() + 30.coerceAtLeast(86400) * 1000L
                        repository.callRepository
                            ?.setExpectedWaitTime(86400)
                        repository.callRepository
                            ?.setWaitTimeUpdateTime(expiry)
                    }
                })
            } else {
                // Only the expiry is renewed, computed the same way from the stored wait time.
                val expiry = System.currentTimeMillis() + 30.coerceAtLeast(waitTime) * 1000L
                repository.callRepository
                    ?.setWaitTimeUpdateTime(expiry)
            }

            // The request is saved first so onRecordingPermissionResult can rebuild it. The call
            // then waits for the answer under request code 1004. Without an added fragment or a
            // tag, no dialog appears and no call starts.
            if (askToRecord) {
                getActivity()?.applicationContext?.let {
                    RecordingPermissionUtils.saveRecordingRequest(
                        menuId,
                        null,
                        it
                    )
                }
                getActivity()?.let { activity ->
                    val message = HtmlCompat.fromHtml(
                        activity.getString(
                            R.string.ujet_ask_to_record_description,
                            ApplicationUtil.getAppLabel(activity)
                        ), HtmlCompat.FROM_HTML_MODE_LEGACY
                    ).toString()
                    val currentFragment = fragment ?: return
                    ConfirmationDialogFragment.newInstance(
                        currentFragment.tag ?: return, 1004,
                        activity.getString(R.string.ujet_channel_title), message,
                        activity.getString(R.string.ujet_common_yes),
                        activity.getString(R.string.ujet_common_no)
                    )
                        .show(currentFragment.parentFragmentManager, "Confirmation Dialog Fragment")
                }
                return
            }

            // When consent is not needed, the state is stored as not asked and the call starts at
            // once.
            getActivity()?.applicationContext?.let {
                RecordingPermissionUtils.saveRecordingState(
                    "recording_permission_not_asked",
                    it
                )
            }
            startCall(menuId, null)
        } else {
            // The reason is saved with the menu id before the call starts.
            getActivity()?.let { activity ->
                RecordingPermissionUtils.saveRecordingRequest(
                    menuId, reason, activity
                        .applicationContext
                )
            }
            startCall(menuId, reason)
        }
    }

    /**
     * Offline, the error handler gets NETWORK_ERROR and nothing starts. With no call service
     * running, the activity closes, a non-empty voicemail reason is logged, and the service starts
     * for the menu. With a service running, the top entry is popped and the existing
     * InCallFragment takes over.
     */
    private fun startCall(menuId: Int, voicemailReason: String?) {
        val activity = getActivity() ?: return
        if (networkReceiver.isOffline()) {
            val errorHandler = Injection.provideUjetErrorHandler(activity)
            errorHandler.handleError(UjetErrorCode.NETWORK_ERROR.errorCode)
        } else {
            if (!ServiceUtil.isServiceRunning(
                    activity.applicationContext,
                    UjetCallService::class.java
                )
            ) {
                activity.finish()

                if (voicemailReason != null && voicemailReason.isNotEmpty()) {
                    Injection.provideDeflectedEventManager(activity)
                        .recordEvent(voicemailReason, "voicemail")
                }

                UjetCallService.startCallService(activity, menuId, voicemailReason, false)
            } else {
                // The InCallFragment must be present after the pop. Otherwise a failure toast
                // shows and the activity closes.
                fragment?.parentFragmentManager?.popBackStackImmediate()

                val fragment: Fragment? = this.fragment?.parentFragmentManager
                    ?.findFragmentByTag("InCallFragment")
                if (fragment == null || fragment !is InCallFragment) {
                    Toast.makeText(
                        activity,
                        R.string.ujet_error_call_create_fail_android, Toast.LENGTH_LONG
                    )
                        .show()

                    activity.finish()
                    return
                }
                fragment.setCameraEnabled(true)

                // Without a service yet, the menu id is parked on the fragment. Otherwise a call
                // is created with the stored recording status, and no voicemail reason is passed
                // on this path.
                val service: UjetCallService? = fragment.getCallService()
                if (service == null) {
                    fragment.setPendingMenuId(menuId)
                    return
                }
                val recordingStatus: String =
                    RecordingPermissionUtils.loadRecordingStatus(service)
                service.callManager?.createCall(menuId, null, recordingStatus)
            }
        }
    }

    /**
     * On a PsaFragment, emailChooserShown decides. Once the chooser was shown, pre-session state,
     * selected and pending uploads and pending smart actions are cleared and the activity closes;
     * before that, the delegate dismisses. Elsewhere, after a link was opened, the delay is
     * cancelled. The activity closes if the delay had run; otherwise the 1009 dialog asks. The
     * network receiver is released in every case.
     */
    fun handleBack() {
        if (fragment is PsaFragment) {
            if (emailChooserShown) {
                getActivity()?.let { activity ->
                    val applicationContext: Context = activity.applicationContext
                    PsaUtil.clearConfig(applicationContext)
                    localRepository.isOngoingPsa = false
                    uploadRepository.removeByStatus(MediaFile.Status.Selected)
                    uploadRepository.removeByStatus(MediaFile.Status.Pending)
                    SmartActionManager.clearPendingSmartActions()
                    activity.finish()
                }
            } else {
                delegate?.onDismiss()
            }
        } else {
            if (externalLinkOpened) {
                // After this cancel, linkOpened can no longer become true for this link.
                handler.removeCallbacksAndMessages(null)
                if (linkOpened) {
                    getActivity()?.finish()
                } else {
                    getActivity()?.let { activity ->
                        val currentFragment = fragment
                        val tag = currentFragment?.tag
                        if (currentFragment != null && tag != null) {
                            val message = activity.getString(R.string.ujet_external_deflection_link_message)

                            ConfirmationDialogFragment.newInstance(
                                tag,
                                1009,
                                message,
                                null,
                                activity.getString(R.string.ujet_common_yes),
                                activity.getString(R.string.ujet_common_no)
                            ).show(currentFragment.parentFragmentManager, "Confirmation Dialog Fragment")
                        }
                    }
                }
            } else {
                delegate?.onDismiss()
            }
        }
        unregisterReceiver()
    }

    /**
     * Starts following the network state again (see [unregisterReceiver]).
     */
    fun resume() {
        // Registers once and only with a host activity. Without one the flag stays false, so a
        // later call can try again.
        if (!networkReceiverRegistered) {
            hostActivity?.let {
                networkReceiver.register(it)
                networkReceiverRegistered = true
            }
        }
    }

    /**
     * Stops following the network state while the screen is paused.
     */
    fun unregisterReceiver() {
        // Repeated calls do nothing; handleBack also calls this method.
        if (networkReceiverRegistered) {
            hostActivity?.let { networkReceiver.unregister(it) }
            networkReceiverRegistered = false
        }
    }

    /**
     * Releases the router with its screen: pending callbacks and the network receiver.
     */
    fun destroy() {
        // Drops the pending link delay and disposes of the receiver. Clearing the delegate stops
        // any further forwarding.
        handler.removeCallbacksAndMessages(null)
        networkReceiver.dispose()
        delegate = null
    }

    companion object {

        /**
         * Delay, five minutes, before handleBack treats an opened link as visited.
         */
        private val EXTERNAL_LINK_DELAY_MS = TimeUnit.MINUTES.toMillis(5)

        /**
         * Any failure, such as a file outside the provider's configured paths, is logged and
         * becomes Uri.EMPTY instead of propagating.
         */
        private fun getFileUri(context: Context, authority: String, file: File): Uri {
            return try {
                FileProvider.getUriForFile(context, authority, file)
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.warning("Couldn't get Uri for file ${file.name}: $e")

                Uri.EMPTY
            }
        }

    }

    /**
     * Only the exact value "record_ask_user" enables the consent dialog. Null, empty or any other
     * value gives false.
     */
    private fun isAskToRecord(settingValue: String?): Boolean {
        return settingValue != null && settingValue.isNotEmpty()
                && "record_ask_user" == settingValue
    }

    /**
     * Maps the consent answer to the recording state string that onRecordingPermissionResult
     * stores.
     */
    private fun mapRecordingState(isGranted: Boolean): String {
        return if (isGranted) {
            "recording_permission_granted"
        } else {
            "recording_permission_denied"
        }
    }

    /**
     * With a chat service running, the top entry is popped and an existing ChatFragment is updated
     * in place. Without that fragment, the activity closes and UjetChatActivity starts. With no
     * service, the activity closes and the chat service starts with the menu id; ContextCompat
     * uses startForegroundService from API 26 and startService below it.
     */
    fun openChatMenu(menuId: Int) {
        val activity = getActivity() ?: return

        // An open chat is reused when its fragment is present. Otherwise the activity closes and
        // the running chat's screen (UjetChatActivity) comes forward.
        if (ServiceUtil.isServiceRunning(activity.applicationContext, UjetChatService::class.java)) {
            fragment?.parentFragmentManager?.popBackStackImmediate()

            val fragment = this.fragment?.parentFragmentManager
                ?.findFragmentByTag("ChatFragment")
            if (fragment is ChatFragment) {
                fragment.setAttachButtonVisible(true)
                fragment.updateTitle(menuId)
            } else {
                activity.finish()
                UjetChatActivity.startChat(activity)
            }
        } else {
            activity.finish()
            val intent = Intent(activity, UjetChatService::class.java)
            intent.putExtra("menu_id", menuId)
            ContextCompat.startForegroundService(activity, intent)
        }
    }

    fun shareFilesWithProvider() {
        val activity = getActivity() ?: return

        // The authority is the package name plus ".ujet.fileprovider", so "com.example.app" gives
        // "com.example.app.ujet.fileprovider". FileProvider resolves only a provider declared
        // under that authority.
        val authority = activity.packageName + ".ujet.fileprovider"
        val applicationContext = activity.applicationContext

        PsaRouter.routeSavedChannel(this, applicationContext, emailEnhancementEnabled, authority)
    }
}
