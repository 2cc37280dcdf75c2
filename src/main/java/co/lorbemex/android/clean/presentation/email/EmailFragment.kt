/*
 * Runs an email contact form with name, email and message fields, five attachment slots and a send
 * button, all styled from the shared style object and driven by a presenter built in onCreate. The
 * presenter changes the screen only through the view-contract overrides here, such as
 * setSendEnabled, showSendingState and updateAttachmentCounter, while focus changes, clicks and
 * menu items call back into the presenter. Alert and media dialogs report back through one
 * fragment result listener keyed by REQUEST_KEY, registered in onAttach and cleared in onDetach,
 * and their request codes tell the cases apart. Sending builds an event map, marks every
 * attachment Uploading and hands the form to the SendEmail use case. The instance is retained
 * across configuration changes, so view references are dropped in onDestroyView and rebuilt in
 * onCreateView while the presenter lives on.
 */
package co.lorbemex.android.clean.presentation.email

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.lorbemex.android.R
import co.lorbemex.android.UjetEventType
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.common.MenuData
import co.lorbemex.android.app.csat.UjetCsatActivity
import co.lorbemex.android.app.survey.UjetSurveyActivity
import co.lorbemex.android.clean.data.email.EmailRepositoryImpl
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.email.usecase.SendEmail
import co.lorbemex.android.clean.domain.enduser.usecase.GetEndUser
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetMenuPath
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.clean.presentation.deflectedevent.DeflectedEventManager
import co.lorbemex.android.clean.presentation.media.source.MediaSourceDialogFragment
import co.lorbemex.android.common.util.EventNotificationDataHelper
import co.lorbemex.android.common.util.StringUtil
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.commons.libs.graffiti.Graffiti
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.commons.util.FileUtil
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.receiver.NetworkConnectionReceiver
import co.lorbemex.android.service.UjetChatService
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.textview.AutoResizeTextView
import co.lorbemex.android.ui.util.DesignUtil
import java.util.HashMap
import java.util.Locale

/**
 * View side of the email presenter contract. Most overrides reach views through safe calls, so
 * after onDestroyView has nulled the references they do nothing.
 */
class EmailFragment : BaseFragment(), EmailContract.View {

    /**
     * Warning text from the last focus change of the email field. An unchanged warning has its
     * content description cleared before it is set again.
     */
    var lastEmailWarningText: String? = null
    /**
     * Same role as lastEmailWarningText, for the message field's warning.
     */
    var lastMessageWarningText: String? = null

    /**
     * Created in onCreate. It stays null when no activity is present at that point, and then every
     * presenter?. call in this class does nothing.
     */
    var presenter: EmailPresenter? = null

    // UI references
    var instructionMessageView: AutoResizeTextView? = null
    var maxLengthWarningView: TextView? = null
    var emailWarningView: TextView? = null
    var messageWarningView: TextView? = null
    var sizeLimitView: TextView? = null
    var attachmentTextView: TextView? = null
    var attachmentOptionalTextView: TextView? = null
    var attachmentMissingWarningView: TextView? = null
    var sendButton: FancyButton? = null
    var nameEditText: EditText? = null
    var emailEditText: EditText? = null
    var messageEditText: EditText? = null
    var attachmentAddImageView: ImageView? = null

    /**
     * Registered in onResume and unregistered in onPause. The send button asks it whether the
     * device is offline before sending.
     */
    internal val networkReceiver = NetworkConnectionReceiver(null, null)

    /**
     * These three are copied from the arguments in onCreate and handed to the presenter once.
     * Changing them afterwards does not reach the presenter.
     */
    var customerEmail: String? = null
    var deflectionType: String? = null
    var deflectedFromCall = false
    /**
     * Set when the attachment tile is tapped and reset in onCreate. While it is set, showing the
     * add tile or listing an attached file moves accessibility focus back to that tile.
     */
    var pendingInitialFocus = false

    /**
     * Five preview slots in layout order. Slot i shows presenter.mediaFiles[i] and is hidden when
     * no file exists at that index.
     */
    var attachmentSlots: Array<RelativeLayout>? = null
    var attachmentPreviewLayout: LinearLayout? = null
    var attachmentAddLayout: RelativeLayout? = null

    /**
     * Statuses whose files count toward the remaining and total sizes that updateAttachmentText
     * reads from the upload repository.
     */
    val pendingUploadStatuses =
        listOf(MediaFile.Status.Selected, MediaFile.Status.Pending)

    /**
     * Main-thread handler for the delayed size-limit description. Its queue is emptied in
     * onDestroyView.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Request codes travel with each dialog and come back in the result bundle. The listener acts
     * only on 100, 101 and 102, so results with code 0 from error dialogs are ignored.
     */
    companion object {
        private const val DISMISS_ALERT_REQUEST_CODE = 100
        private const val ERROR_ALERT_REQUEST_CODE = 0
        private const val EMAIL_SENT_REQUEST_CODE = 102
        private const val MEDIA_SOURCE_REQUEST = 101
        // Upper bound shown in the character-limit text. For example, 9500 typed characters format
        // the limit string with "9500" and "10000".
        private const val MAX_MESSAGE_LENGTH = 10000

        // Shared result key. Dialogs are created with it, and the listener accepts only results
        // that carry it.
        private const val REQUEST_KEY = "EmailFragment"

        /**
         * Creates the email screen sending to [customerEmail] for a deflection of [deflectionType].
         */
        fun newInstance(customerEmail: String?, deflectionType: String?, deflectedFromCall: Boolean) =
            EmailFragment().apply {
                // These keys must match the ones read back in onCreate.
                arguments = Bundle().apply {
                    putString("customer_email", customerEmail)
                    putString("email_deflection_type", deflectionType)
                    putBoolean("deflected_from_call", deflectedFromCall)
                }
            }
    }

    /**
     * Listens on the parent fragment manager for results under REQUEST_KEY, bound to this fragment
     * as lifecycle owner. onAttach calls it and onDetach clears it, so it is registered again
     * after each attach.
     */
    fun registerResultListener() {
        // Register for screen specific results
        parentFragmentManager.setFragmentResultListener(REQUEST_KEY, this) { requestKey, result ->
            val requestCode = result.getInt("request_code")
            val resultCode = result.getInt("result_code")

            // Only RESULT_OK is handled, so a result with any other result code changes nothing.
            if (REQUEST_KEY == requestKey && resultCode == Activity.RESULT_OK) {
                when (requestCode) {
                    DISMISS_ALERT_REQUEST_CODE -> {
                        // The dismiss alert's result carries a clicked-button flag. Pending smart
                        // actions are cleared and the screen dismissed only when that flag is
                        // true.
                        val clickedButtonDetails = result.getBoolean("extras_clicked_button_details", false)
                        if (clickedButtonDetails) {
                            SmartActionManager.clearPendingSmartActions()
                            presenter?.onDismissRequested()
                        }
                    }
                    // Once the sent confirmation is acknowledged, the presenter dismisses the
                    // screen.
                    EMAIL_SENT_REQUEST_CODE -> presenter?.onDismissRequested()
                    // After the media source dialog, the presenter reloads its files. The
                    // missing-attachment warning is hidden and send is re-evaluated unless a smart
                    // action still waits for a photo, and the attachment description is refreshed
                    // in every case.
                    MEDIA_SOURCE_REQUEST -> {
                        presenter?.let {
                            it.onMediaChanged()
                            if (it.view.isActive && !SmartActionManager.pendingPhotoRequest) {
                                it.view.setAttachmentMissingVisible(false)
                                it.view.setSendEnabled(it.canSend())
                            }
                            it.view.updateAttachmentText()
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the arguments, keeps the instance and wires the presenter to its use cases and
     * repositories. Because this runs once per retained instance, the presenter survives view
     * recreation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle != null) {
            deflectionType = bundle.getString("email_deflection_type")
            deflectedFromCall = bundle.getBoolean("deflected_from_call", false)
            customerEmail = bundle.getString("customer_email")
        }

        // Keeps this fragment and its presenter across configuration changes, so onCreate does not
        // run again for the retained instance.
        retainInstance = true

        // With no activity this returns early, so the presenter is never built and all presenter
        // calls become no-ops.
        val context = activity ?: return
        val ujetContext = context.injectUjetContext()
        val useCaseHandler = injectUseCaseHandler()
        // Each menu use case gets its own menu repository and language chooser from Injection.
        val getSelectedMenu = GetSelectedMenu(Injection.provideMenuRepository(context), Injection.provideLanguageChooser(context))
        val getMenuPath = GetMenuPath(Injection.provideMenuRepository(context), Injection.provideLanguageChooser(context))
        val getMenus = GetMenus(Injection.provideMenuRepository(context), Injection.provideLanguageChooser(context))
        val chooseLanguage = ChooseLanguage(Injection.provideLanguageChooser(context))
        val getEndUser = GetEndUser(Injection.provideEndUserRepository(context))
        val uploadRepository = context.injectUploadRepository()
        val localRepository = context.injectLocalRepository(context)
        val emailRepository = context.injectEmailRepository()
        val sendEmail = SendEmail(emailRepository)
        val deflectedEventManager = injectDeflectedEventManager(context)

        // The presenter receives this fragment as its view, together with the argument values as
        // they stood at this moment.
        presenter = EmailPresenter(
            ujetContext,
            this@EmailFragment,
            useCaseHandler,
            getSelectedMenu,
            getMenuPath,
            getMenus,
            chooseLanguage,
            getEndUser,
            uploadRepository,
            localRepository,
            sendEmail,
            deflectedEventManager,
            customerEmail,
            deflectionType,
            deflectedFromCall
        )
        // A freshly created presenter starts with no pending focus request.
        pendingInitialFocus = false
    }

    /**
     * Registration on each attach pairs with clearing in onDetach, so at most one listener is
     * active per attachment.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerResultListener()
    }

    /**
     * Inflates and styles every control from the shared style and attaches listeners that feed the
     * presenter. It also sizes the add tile and send button from the screen, sets the action bar
     * title and fills the attachment slots from the presenter's current files.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.ujet_fragment_email, container, false)
        root.setBackgroundColor(ujetStyle.primaryBackgroundColor)

        //region Name UI

        val nameTextView = root.findViewById<TextView>(R.id.end_user_name)
        if (nameTextView != null) {
            UjetViewStyler.stylePrimaryText(ujetStyle, nameTextView)
            UjetViewStyler.overrideTypeface(ujetStyle, nameTextView)
        }

        val nameTextViewOptionalText = root.findViewById<TextView>(R.id.end_user_name_optional_text)
        if (nameTextViewOptionalText != null) {
            UjetViewStyler.styleSecondaryText(ujetStyle, nameTextViewOptionalText)
            UjetViewStyler.overrideTypeface(ujetStyle, nameTextViewOptionalText)
            nameTextViewOptionalText?.text = "(" + getString(R.string.ujet_common_optional) + ")"
        }

        nameEditText = root.findViewById(R.id.name_edit_text)
        if (nameEditText != null) {
            nameEditText?.background = createInputBackground()
            nameEditText?.setTextColor(ujetStyle.textSecondaryColor)
            nameEditText?.setHintTextColor(ujetStyle.pickerTextNoCenterColor)
            UjetViewStyler.overrideTypeface(ujetStyle, nameEditText)
            // The description joins the hint and the optional label, so screen readers announce
            // both.
            AccessibilityUtil.overrideContentDescription(nameEditText!!, getString(R.string.ujet_email_name_input_hint) + " " + getString(R.string.ujet_common_optional))
        }
        //endregion

        //region Email UI

        val emailTextView = root.findViewById<TextView>(R.id.end_user_email)
        UjetViewStyler.stylePrimaryText(ujetStyle, emailTextView)
        UjetViewStyler.overrideTypeface(ujetStyle, emailTextView)

        val emailTextViewOptionalText = root.findViewById<TextView>(R.id.end_user_email_optional_text)
        if (emailTextViewOptionalText != null) {
            UjetViewStyler.styleSecondaryText(ujetStyle, emailTextViewOptionalText)
            UjetViewStyler.overrideTypeface(ujetStyle, emailTextViewOptionalText)
            emailTextViewOptionalText.text = "(" + getString(R.string.ujet_survey_required_text) + ")"
        }

        emailWarningView = root.findViewById(R.id.email_edit_text_warning)
        if (emailWarningView != null) {
            UjetViewStyler.overrideTypeface(ujetStyle, emailWarningView)
        }
        // The polite live region lets accessibility services announce warning changes without
        // interrupting.
        emailWarningView?.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

        emailEditText = root.findViewById(R.id.email_edit_text)
        if (emailEditText != null) {
            emailEditText?.background = createInputBackground()
            emailEditText?.setTextColor(ujetStyle.textSecondaryColor)
            emailEditText?.setHintTextColor(ujetStyle.pickerTextNoCenterColor)
            UjetViewStyler.overrideTypeface(ujetStyle, emailEditText)
            AccessibilityUtil.overrideContentDescription(emailEditText!!, getString(R.string.ujet_email_email_input_hint) + " " + getString(R.string.ujet_survey_required_text))
            // Validation runs when focus leaves the field rather than on each keystroke. It
            // recomputes the presenter's isEmailValid, refreshes the warning and re-evaluates
            // send.
            emailEditText?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    presenter?.run {
                        val email = emailEditText?.text.toString()
                        if (view.isActive) {
                            // An email is valid only when it is non-empty and passes
                            // StringUtil.isValidEmail.
                            isEmailValid = !TextUtils.isEmpty(email) && StringUtil.isValidEmail(email)
                            view.updateEmailValidation(true)
                            view.setSendEnabled(canSend())
                        }
                    }
                }

                // On any focus change while the warning is visible, the warning text is copied
                // into its content description. If the text equals the previous one, the
                // description is cleared first.
                if (emailWarningView != null && emailWarningView?.visibility == View.VISIBLE) {
                    if (lastEmailWarningText == emailWarningView?.text.toString()) {
                        emailWarningView?.contentDescription = ""
                    }
                    lastEmailWarningText = emailWarningView?.text.toString()
                    emailWarningView?.contentDescription = emailWarningView?.text.toString()
                }
            }
        }

        //endregion

        //region Message UI
        val messageTextView = root.findViewById<TextView>(R.id.message_text_view)
        UjetViewStyler.stylePrimaryText(ujetStyle, messageTextView)
        UjetViewStyler.overrideTypeface(ujetStyle, messageTextView)

        val messageTextViewOptionalText =
            root.findViewById<TextView>(R.id.message_text_view_optional_text)
        if (messageTextViewOptionalText != null) {
            UjetViewStyler.styleSecondaryText(ujetStyle, messageTextViewOptionalText)
            UjetViewStyler.overrideTypeface(ujetStyle, messageTextViewOptionalText)
            messageTextViewOptionalText.text =
                "(" + getString(R.string.ujet_survey_required_text) + ")"
        }

        instructionMessageView = root.findViewById(R.id.instruction_message)
        if (instructionMessageView != null) {
            instructionMessageView?.visibility = View.GONE
            UjetViewStyler.styleSecondaryText(ujetStyle, instructionMessageView)
            UjetViewStyler.overrideTypeface(ujetStyle, instructionMessageView)
        }

        messageWarningView = root.findViewById(R.id.message_edit_text_warning)
        messageWarningView?.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        if (messageWarningView != null) {
            UjetViewStyler.overrideTypeface(ujetStyle, messageWarningView)
        }

        messageEditText = root.findViewById(R.id.message_edit_text)
        if (messageEditText != null) {
            messageEditText?.background = createInputBackground()
            messageEditText?.setTextColor(ujetStyle.textSecondaryColor)
            messageEditText?.setHintTextColor(ujetStyle.pickerTextNoCenterColor)
            UjetViewStyler.overrideTypeface(ujetStyle, messageEditText)
            AccessibilityUtil.overrideContentDescription(
                messageEditText!!,
                getString(R.string.ujet_email_message_input_hint) + " " + getString(R.string.ujet_survey_required_text)
            )
            // Each keystroke goes to MessageTextWatcher. Losing focus re-evaluates send and
            // repositions the warnings through updateMessageLayout.
            messageEditText?.addTextChangedListener(MessageTextWatcher(this))
            messageEditText?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    presenter?.run {
                        if (view.isActive) {
                            view.setSendEnabled(canSend())
                            view.updateMessageLayout()
                        }
                    }
                }

                if (messageWarningView != null && messageWarningView?.visibility == View.VISIBLE) {
                    if (lastMessageWarningText == messageWarningView?.text.toString()) {
                        messageWarningView?.contentDescription = ""
                    }
                    lastMessageWarningText = messageWarningView?.text.toString()
                    messageWarningView?.contentDescription = messageWarningView?.text.toString()
                }
            }

            // Leverage SmartActions input text if provided
            val inputText = SmartActionManager.getTextInput()
            if (!inputText.isNullOrEmpty()) {
                messageEditText?.post {
                    messageEditText?.setText(inputText)
                }
            }
        }

        //endregion

        // region Character Limit View
        maxLengthWarningView = root.findViewById(R.id.max_length_warning)
        if (maxLengthWarningView != null) {
            maxLengthWarningView?.setTextColor(ujetStyle.colorText)
            UjetViewStyler.overrideTypeface(ujetStyle, maxLengthWarningView)
            maxLengthWarningView?.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            // Stays hidden until updateCharacterLimit shows it, and hideMaxLengthWarning hides it
            // again.
            maxLengthWarningView?.visibility = View.GONE
        }
        //endregion

        // region Attachment Limit View, AddFile View and "Attachments" (optional)
        attachmentTextView = root.findViewById(R.id.attachment_text_view)
        if (attachmentTextView != null) {
            UjetViewStyler.stylePrimaryText(ujetStyle, attachmentTextView)
            UjetViewStyler.overrideTypeface(
                ujetStyle,
                attachmentTextView
            )
        }

        attachmentOptionalTextView = root.findViewById(R.id.attachment_text_view_optional_text)
        if (attachmentOptionalTextView != null) {
            UjetViewStyler.styleSecondaryText(ujetStyle, attachmentOptionalTextView)
            UjetViewStyler.overrideTypeface(
                ujetStyle,
                attachmentOptionalTextView
            )
            attachmentOptionalTextView?.text =
                "(" + getString(R.string.ujet_common_optional) + ")"
        }

        sizeLimitView = root.findViewById(R.id.size_limit_text)
        if (sizeLimitView != null) {
            UjetViewStyler.styleSecondaryText(ujetStyle, sizeLimitView)
            UjetViewStyler.overrideTypeface(ujetStyle, sizeLimitView)
            sizeLimitView?.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            // SizeLimitTextWatcher is notified each time updateAttachmentCounter changes this
            // text.
            sizeLimitView?.addTextChangedListener(SizeLimitTextWatcher(this))
        }

        attachmentMissingWarningView = root.findViewById(R.id.attachment_missing_warning)
        if (attachmentMissingWarningView != null) {
            attachmentMissingWarningView?.accessibilityLiveRegion =
                View.ACCESSIBILITY_LIVE_REGION_POLITE
            // The description is fixed here, and only visibility changes later, through
            // setAttachmentMissingVisible.
            attachmentMissingWarningView?.contentDescription =
                getString(R.string.ujet_email_attachments_error_psa)
            attachmentMissingWarningView?.visibility = View.GONE
            UjetViewStyler.overrideTypeface(
                ujetStyle,
                attachmentMissingWarningView
            )
        }

        //endregion

        //region Send Email Button
        sendButton = root.findViewById(R.id.send_button)
        if (sendButton != null) {
            sendButton?.setText(getString(R.string.ujet_common_send))
            UjetViewStyler.stylePrimaryButton(ujetStyle, sendButton)
            sendButton?.setCustomTypeFace(ujetStyle.typeFace)
            // Starts disabled and is enabled by the presenter through setSendEnabled once
            // canSend() allows it.
            sendButton?.isEnabled = false
            sendButton?.setOnClickListener {
                // When offline, an error alert with code 0 is shown instead of sending. The
                // listener ignores its result.
                if (networkReceiver.isOffline()) {
                    val msg = getString(R.string.ujet_call_network_connection_lost)
                    // Showing a dialog after the state has been saved would throw, so the alert is
                    // skipped then.
                    if (isAdded && !isStateSaved) {
                        EmailAlertDialogFragment.newInstance(
                            REQUEST_KEY,
                            ERROR_ALERT_REQUEST_CODE,
                            getString(R.string.ujet_common_error),
                            msg,
                            false,
                            false
                        ).show(parentFragmentManager, "EmailAlertDialogFragment")
                    }
                } else {
                    presenter?.run {
                        // Inside run, it still refers to the clicked button, so the context comes
                        // from that view. If it has no context, nothing is sent.
                        val context = it.context ?: return@run
                        val emailId = emailEditText?.text.toString()
                        var message = messageEditText?.text.toString()
                        val name = nameEditText?.text.toString()

                        Logger.info("Email Send Button Clicked")

                        if (view.isActive) {
                            val isVerified = SmartActionManager.isVerificationEnabled()
                            // When verification is required, an HTML separator and the verified or
                            // unverified notice are appended to the message.
                            // SmartActionManager.isVerificationEnabled() chooses which notice.
                            if (isVerificationRequired) {
                                message = message
                                    .plus("<br/> <br/> ------- <br/>")
                                    .plus(
                                        context.getString(
                                            if (isVerified) {
                                                R.string.ujet_psa_email_message_verified
                                            } else {
                                                R.string.ujet_psa_email_message_unverified
                                            }
                                        )
                                    )
                            }
                            // Disabling the button before the request blocks repeat taps while
                            // sending, and hideSendingState undoes this.
                            view.showSendingState()
                            // send email then
                            val eventData = MenuData(
                                menuId.toString(), selectedMenu.name, menuPath, ujetContext.menuKey
                            )

                            // True when the presenter holds at least one media file.
                            val hasAttachments = mediaFiles.isNotEmpty()
                            // Payload order is the common notification fields, then menu name, id
                            // and path, the key only when non-empty, the event name and the
                            // attachment flag.
                            val dataMap = HashMap<String, Any?>()
                            EventNotificationDataHelper.putEventNotificationData(dataMap)
                            dataMap["menu_name"] = eventData.name
                            dataMap["menu_id"] = eventData.id
                            dataMap["menu_path"] = eventData.path
                            if (!TextUtils.isEmpty(eventData.key)) {
                                dataMap["menu_key"] = eventData.key
                            }
                            dataMap["event_name"] = UjetEventType.EmailSubmitted.value
                            dataMap["has_attachments"] = hasAttachments
                            view.notifyEmailSubmitted(dataMap)
                            // The sent flag is recorded when the request starts, not when it
                            // succeeds.
                            emailSentTracker.setEmailSent(true)

                            // Mark files as Uploading
                            val fileList = mediaFiles
                            uploadRepository.startStatusUpdate()
                            fileList.forEach { mediaFile ->
                                mediaFile?.status = MediaFile.Status.Uploading
                            }
                            uploadRepository.finishStatusUpdate()
                            // The outcome is handled by SendEmailCallback, which receives the
                            // presenter, and nothing else in this click handler runs afterwards.
                            useCaseHandler.execute(
                                sendEmail,
                                SendEmail.RequestValues(
                                    emailId,
                                    message,
                                    name,
                                    menuId.toString(),
                                    deflectionType,
                                    fileList.toTypedArray()
                                ),
                                SendEmailCallback(this)
                            )
                        }
                    }
                }
            }
        }

        //endregion

        //region Attachments UI
        attachmentPreviewLayout = root.findViewById(R.id.attachment_preview_layout)
        // Slot order here decides which media file each slot shows in refreshAttachmentViews.
        attachmentSlots = arrayOf(
            root.findViewById(R.id.attachment_1),
            root.findViewById(R.id.attachment_2),
            root.findViewById(R.id.attachment_3),
            root.findViewById(R.id.attachment_4),
            root.findViewById(R.id.attachment_5)
        )
        attachmentAddLayout = root.findViewById(R.id.attachment_add)
        attachmentAddImageView = attachmentAddLayout?.findViewById(R.id.imageView)
        if (attachmentAddImageView != null) {
            attachmentAddImageView?.isClickable = true
            attachmentAddImageView?.contentDescription =
                getString(R.string.ujet_email_attachments_title) + "+" + getString(R.string.ujet_common_optional)
            AccessibilityUtil.addButtonRole(attachmentAddImageView!!)

            // The add tile width is the screen width divided by 3.5 and truncated, so 1080 px
            // gives 308 px.
            if (displayMetrics != null) {
                val layoutParams = attachmentAddImageView?.layoutParams
                layoutParams?.run {
                    width = (displayMetrics?.widthPixels?.div(3.5))?.toInt() ?: 0
                }
                // The send button spans the full screen width
                val sendLayoutParams = sendButton?.layoutParams
                sendLayoutParams?.run {
                    width = displayMetrics?.widthPixels ?: 0
                }
                attachmentAddImageView?.requestLayout()
            }

            // Opens the media picker only while the presenter's view is active, but sets
            // pendingInitialFocus on every tap.
            attachmentAddImageView?.setOnClickListener {
                presenter?.run {
                    if (this.view.isActive) {
                        this.view.openMediaSourceDialog()
                    }
                }
                pendingInitialFocus = true
            }
        }

        // The add tile's layout also holds a remove button. It is described for accessibility and
        // kept hidden.
        val attachmentRemove = attachmentAddLayout?.findViewById<ImageButton>(R.id.removeButton)
        if (attachmentRemove != null) {
            attachmentRemove.isClickable = true
            attachmentRemove.contentDescription =
                getString(R.string.ujet_email_attachments_remove_alert_message)
            attachmentRemove.visibility = View.GONE
        }

        //endregion "Attachments UI"

        registerNavigationBarMenu(
            R.menu.ujet_menu_exit,
            { item -> applyMenuItemHeadingOnMainThread(item.title.toString()) },
            { menuItemId ->
                when (menuItemId) {
                    // Exiting with no message text and no required verification dismisses at once.
                    // Otherwise a dismiss alert asks first, and its answer returns under
                    // DISMISS_ALERT_REQUEST_CODE.
                    R.id.ujet_menu_item_exit -> {
                        presenter?.run {
                            if (view.isActive) {
                                if (!view.hasMessageText() && !isVerificationRequired) {
                                    onDismissRequested()
                                } else {
                                    view.showDismissAlert(true, false)
                                }
                            }
                        }
                        true
                    }
                    // The up arrow is routed to the presenter's back navigation rather than popped
                    // here.
                    android.R.id.home -> {
                        presenter?.onNavigateBack()
                        true
                    }
                    else -> false
                }
            }
        )

        // With large text enabled, the scroll container gets 20 dp padding on the left and right
        // and none at the top or bottom.
        if (ResizeTextAccessibilityUtil.isLargeTextAccessibilityEnabled(root.context)) {
            val scrollView: ScrollView? = root.findViewById(R.id.scroll_view_container)
            if (scrollView != null) {
                val horizontalPadding = DesignUtil.dpToPx(scrollView.context, 20).toInt()
                scrollView.setPadding(
                    horizontalPadding,
                    0,
                    DesignUtil.dpToPx(scrollView.context, 20).toInt(),
                    0
                )
            }
        }

        if (activity != null && isAdded) {
            // The title is the email channel string, upper-cased in the default locale, with the
            // up arrow enabled.
            val emailActionBar = (activity as UjetBaseActivity?)?.supportActionBar
            emailActionBar?.run {
                val toolbarTitle = getString(R.string.ujet_channel_menu_email)
                // Upper-cased in the default locale.
                val upperCaseTitle = toolbarTitle.uppercase(Locale.getDefault())
                this.title = upperCaseTitle
                this.setDisplayHomeAsUpEnabled(true)
            }
        }
        // Fills the slots for files the presenter already holds, which covers a view rebuilt for a
        // retained instance.
        refreshAttachmentViews()

        return root
    }

    override fun onPause() {
        super.onPause()
        if (activity != null) {
            // Unregistering here matches the registration in onResume, so the receiver is active
            // only while the fragment is resumed.
            networkReceiver.unregister(activity!!)
        }
    }

    override fun onResume() {
        super.onResume()
        presenter?.onResume()
        if (activity != null) {
            networkReceiver.register(activity!!)
        }
        setupKeyboardAccessibility()
    }

    /**
     * The retained fragment outlives its views, so every view reference is released and pending
     * delayed description updates are dropped.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        instructionMessageView = null
        maxLengthWarningView = null
        attachmentMissingWarningView = null
        emailWarningView = null
        messageWarningView = null
        sizeLimitView = null
        attachmentTextView = null
        attachmentOptionalTextView = null
        sendButton = null
        nameEditText = null
        emailEditText = null
        messageEditText = null
        attachmentAddImageView = null
        attachmentSlots = null
        attachmentPreviewLayout = null
        attachmentAddLayout = null
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The upload repository is unregistered only when the fragment itself is destroyed, not
        // when the view is recreated.
        presenter?.uploadRepository?.unregister()
    }

    override fun onDetach() {
        super.onDetach()
        // Removes the listener that onAttach registered.
        parentFragmentManager.clearFragmentResultListener(REQUEST_KEY)
    }

    /**
     * Wires keyboard navigation. On the toolbar exit item, down focuses the name field and enter
     * behaves like the exit menu item. On backButton, tab focuses the name field and enter
     * navigates back.
     */
    fun setupKeyboardAccessibility() {
        val view = view
        // The toolbar lookup is posted to the view's queue, so it runs later on the main thread.
        // With no view, it is skipped.
        view?.post(Runnable {
            val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
            if (toolbar != null) {
                val exitButton = getMenuItemView(toolbar, R.id.ujet_menu_item_exit)
                AccessibilityUtil.setupKeyboardAccessibility(
                    exitButton,
                    downAction = {
                        nameEditText?.requestFocus()
                        true
                    },
                    enterAction = {
                        presenter?.run {
                            if (this.view.isActive) {
                                if (!this.view.hasMessageText() && !isVerificationRequired) {
                                    onDismissRequested()
                                } else {
                                    this.view.showDismissAlert(true, false)
                                }
                            }
                        }
                        true
                    }
                )
            }
        })
        AccessibilityUtil.setupKeyboardAccessibility(
            backButton,
            tabAction = {
                nameEditText?.requestFocus()
                true
            },
            enterAction = {
                presenter?.onNavigateBack()
                true
            }
        )
    }

    /**
     * Key presses forwarded by the host activity; the back key leaves the form.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent?) {
        // Only the back key is handled, and every other key is ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
        }
    }

    fun onBackPressed() {
        presenter?.onBackPressed()
    }

    /**
     * True finishes the host activity. False pops the top entry off the parent back stack.
     */
    override fun onFinishRequested(shouldFinishActivity: Boolean) {
        if (shouldFinishActivity) {
            finish()
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * The request key and code go in the dialog's arguments, so its result can be matched to
     * MEDIA_SOURCE_REQUEST by the listener.
     */
    override fun openMediaSourceDialog() {
        val bundle = Bundle()
        bundle.putString("args_request_key", REQUEST_KEY)
        bundle.putInt("args_request_code", MEDIA_SOURCE_REQUEST)
        val dialogFragment = MediaSourceDialogFragment()
        dialogFragment.arguments = bundle
        val fragmentManager = fragmentManager
        // The dialog is added without a back stack entry, and only while this fragment is
        // attached.
        if (isAdded && fragmentManager != null) {
            fragmentManager.beginTransaction().add(dialogFragment, "MediaSourceDialogFragment").commit()
        }
    }

    /**
     * Chooses the empty or invalid warning text from the field's content, then hides the warning
     * only for a valid email. When the presenter is null, the warning always shows.
     */
    override fun updateEmailValidation(showWarning: Boolean?) {

        val text = if (TextUtils.isEmpty(emailEditText?.text.toString())) {
            getString(R.string.ujet_email_email_input_error_empty)
        } else {
            getString(R.string.ujet_email_email_input_error_invalid)
        }
        emailWarningView?.text = text
        // Validity is recomputed from the field here rather than read from the presenter's
        // isEmailValid.
        val isValid = if (presenter != null) {
            val email = emailEditText?.text.toString()
            !TextUtils.isEmpty(email) && StringUtil.isValidEmail(email)
        } else {
            false
        }
        if (isValid) {
            emailWarningView?.visibility = View.GONE
        } else {
            emailWarningView?.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the spoken description of the size-limit text from the attachment title with its
     * count out of 5, the optional label and a size phrase chosen by count.
     */
    override fun updateAttachmentText() {
        // Cleared now and set again after ACCESSIBILITY_WAIT_TIMER.
        sizeLimitView?.contentDescription = ""

        // Returns without a new description when there is no activity. Remaining size is used for
        // counts other than 0 and 5, and total size for 5.
        val currentSizeMB = activity?.injectUploadRepository()?.getRemainingFileSize(pendingUploadStatuses)?.run {
            FileUtil.getFileSizeInMB(this)
        } ?: return

        val requiredSizeMB = activity?.injectUploadRepository()?.getTotalFileSize(pendingUploadStatuses)?.run {
            FileUtil.getFileSizeInMB(this)
        } ?: return

        val attachmentCounter = presenter?.attachmentCount
        val attachmentCounterTextTemplate = getString(R.string.ujet_email_attachments_title) + " (%1\$s / 5)"
        val attachmentCounterText = attachmentCounterTextTemplate.format(attachmentCounter.toString())

        // With 0 files the plain size-limit string is used without formatting. With 5 files, the
        // total fills the full-description string. For example, 2 files with a remaining size of
        // 7.5 fill the remaining-size string plus " MB" with "7.5".
        val usedLimitTemplate = if (attachmentCounter == 0) {
            getString(R.string.ujet_email_size_limit)
        } else if (attachmentCounter == 5) {
            getString(R.string.ujet_email_attachments_description) + " MB"
        } else {
            getString(R.string.ujet_email_attachments_remaining_description) + " MB"
        }

        val usedString = if (attachmentCounter == 0) {
            usedLimitTemplate
        } else if (attachmentCounter == 5) {
            usedLimitTemplate.format(requiredSizeMB.toString())
        } else {
            usedLimitTemplate.format(currentSizeMB.toString())
        }

        // Posted with a delay on the main handler, and onDestroyView removes it if the view goes
        // first.
        handler.postDelayed({
            val attachmentTitleCD =
                attachmentCounterText + " ${getString(R.string.ujet_common_optional)} " + usedString
            sizeLimitView?.contentDescription = attachmentTitleCD
        }, AccessibilityUtil.ACCESSIBILITY_WAIT_TIMER)
    }

    /**
     * Re-read from the activity's default display on every access, and null when detached.
     */
    val displayMetrics: DisplayMetrics?
        get() = if (activity != null && isAdded) {
            DisplayMetrics().apply {
                activity?.windowManager?.defaultDisplay?.getMetrics(this)
            }
        } else null

    override fun setAttachmentButtonVisible(isVisible: Boolean) {
        val viewVisibility = if (isVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }

        attachmentAddImageView?.visibility = viewVisibility

        // Focus returns to the add tile only after the user has tapped it, which set
        // pendingInitialFocus.
        if (isVisible && pendingInitialFocus) {
            attachmentAddImageView?.let { addImageView ->
                activity?.run {
                    addImageView.requestFocus()
                    val accessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                    AccessibilityUtil.setupInitialFocus(accessibilityManager, addImageView)
                }
            }
        }
    }

    override fun setAttachmentMissingVisible(isVisible: Boolean) {
        // Ignored when there is no activity or the fragment is not added.
        if (activity != null && isAdded) {
            attachmentMissingWarningView?.apply {
                visibility = if (isVisible) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }

    /**
     * Builds the input background from two rounded rectangles with the same separator-colored
     * stroke and button radius. One is filled with the primary background and the other with the
     * focus background, and DesignUtil combines them into a state list.
     */
    fun createInputBackground(): StateListDrawable {
        val backgroundStrokeWidth = resources.getDimensionPixelSize(co.lorbemex.android.ui.UiResourceIds.dimen.ujet_channel_button_stroke)
        val backgroundRadius = ujetStyle.buttonRadius
        return DesignUtil.getStateListDrawable(
            DesignUtil.createRoundedRectangleDrawable(
                ujetStyle.primaryBackgroundColor,
                ujetStyle.pickerSeparatorColor,
                backgroundStrokeWidth,
                backgroundRadius
            ),
            DesignUtil.createRoundedRectangleDrawable(
                ujetStyle.textFocusBackgroundColor,
                ujetStyle.pickerSeparatorColor,
                backgroundStrokeWidth,
                backgroundRadius
            )
        )
    }

    /**
     * Picks title, message and request code. A dismiss confirmation uses 100, a sent notice has no
     * title and uses 102, and a send failure uses 0, whose result the listener ignores.
     */
    override fun showDismissAlert(isDismiss: Boolean, isSentMessage: Boolean) {
        if (isAdded && !isStateSaved) {
            val dialogMessage: String
            val dialogTitle: String?
            val requestCode: Int

            if (isDismiss) {
                dialogTitle = getString(R.string.ujet_email_dismiss_alert_title)
                dialogMessage = getString(R.string.ujet_email_dismiss_alert_message)
                requestCode = DISMISS_ALERT_REQUEST_CODE
            } else {
                if (isSentMessage) {
                    dialogTitle = null
                    dialogMessage = getString(R.string.ujet_email_sent_message)
                    requestCode = EMAIL_SENT_REQUEST_CODE

                    // Clear only if the user actually sent the email
                    SmartActionManager.clearPendingSmartActions()
                } else {
                    dialogTitle = getString(R.string.ujet_email_sending_error_title)
                    dialogMessage = getString(R.string.ujet_email_sending_error_message)
                    requestCode = ERROR_ALERT_REQUEST_CODE
                }
            }

            val dialog = EmailAlertDialogFragment.newInstance(
                REQUEST_KEY,
                requestCode,
                dialogTitle,
                dialogMessage,
                isDismiss,
                isSentMessage
            )
            dialog.show(parentFragmentManager, "EmailAlertDialogFragment")
        }
    }

    /**
     * Follows the same count and size rules as updateAttachmentText but sets the visible texts
     * from sizes the presenter passes in. For example, 5 files with 12.0 MB required fill the
     * full-description string with "12.0".
     */
    override fun updateAttachmentCounter(currentSizeMBLeft: Double, currentRequiredSizeMB: Double, attachmentCount: Int) {
        // Update descriptions with attachments counter and size information
        val attachmentCounterTextTemplate = getString(R.string.ujet_email_attachments_title) + " (%1\$s / 5)"
        val attachmentCounterText = attachmentCounterTextTemplate.format(attachmentCount.toString())

        val needsUpdateAttachmentText = if (attachmentCount == 0) {
            getString(R.string.ujet_email_size_limit)
        } else if (attachmentCount == 5) {
            getString(R.string.ujet_email_attachments_description) + " MB"
        } else {
            getString(R.string.ujet_email_attachments_remaining_description) + " MB"
        }

        val limitTextString = if (attachmentCount == 0) {
            needsUpdateAttachmentText
        } else if (attachmentCount == 5) {
            needsUpdateAttachmentText.format(currentRequiredSizeMB.toString())
        } else {
            needsUpdateAttachmentText.format(currentSizeMBLeft.toString())
        }

        attachmentTextView?.text = attachmentCounterText
        sizeLimitView?.text = limitTextString
    }

    override fun setSendEnabled(enabled: Boolean) {
        sendButton?.isEnabled = enabled
    }

    override fun setEndUserEmail(endUserEmailId: String) {
        emailEditText?.setText(endUserEmailId)
    }

    override fun setEndUserName(endUserName: String) {
        nameEditText?.setText(endUserName)
    }

    /**
     * The notification manager is requested from Injection and its result discarded. The event
     * goes out only if a global event listener is set.
     */
    override fun notifyEmailSubmitted(eventData: HashMap<*, *>) {
        Injection.provideUjetEventNotificationManager()
        val eventListener = UjetInternal.ujetEventListener
        eventListener?.onEvent(UjetEventType.EmailSubmitted, eventData)
    }

    /**
     * Same delivery as notifyEmailSubmitted, with the clicked event type.
     */
    override fun notifyEmailClicked(eventData: HashMap<*, *>) {
        Injection.provideUjetEventNotificationManager()
        val eventListener = UjetInternal.ujetEventListener
        eventListener?.onEvent(UjetEventType.EmailClicked, eventData)
    }

    /**
     * Fills the limit string with the current length and 10000, then shows it. The same text
     * becomes the content description for the live region.
     */
    override fun updateCharacterLimit(currentLength: Int) {
        val charLeft = getString(R.string.ujet_text_limit)
            .format(currentLength.toString(), MAX_MESSAGE_LENGTH.toString())
        maxLengthWarningView?.text = charLeft
        maxLengthWarningView?.contentDescription = charLeft
        maxLengthWarningView?.visibility = View.VISIBLE
    }

    override fun hideMaxLengthWarning() {
        maxLengthWarningView?.visibility = View.GONE
    }

    /**
     * Launched only while attached, and the current activity stays open.
     */
    override fun openCsat() {
        val activity = activity
        if (activity == null || !isAdded) {
            return
        }
        UjetCsatActivity.start(activity)
    }

    /**
     * Finishes the current activity, then starts the survey with that activity as context.
     */
    override fun openSurvey() {
        val activity = activity
        if (activity == null || !isAdded) {
            return
        }
        activity.finish()
        UjetSurveyActivity.start(activity)
    }

    /**
     * Anchors the attachment title and its optional label below whichever warning applies: the
     * message warning when the message is empty, the length warning otherwise. A missing warning
     * view ends the method before its rule is added.
     */
    override fun updateMessageLayout() {
        if (TextUtils.isEmpty(messageEditText?.text.toString())) {
            messageWarningView?.visibility = View.VISIBLE

            // Adjust attachment textview below messageWarningView
            val attachmentTextParams = attachmentTextView?.let { copy ->
                copy.layoutParams as? RelativeLayout.LayoutParams
            }
            val messageWarningViewId = messageWarningView?.id ?: return
            attachmentTextParams?.addRule(RelativeLayout.BELOW, messageWarningViewId)

            // Adjust attachmentOptionalText below messageWarningView
            val attachmentOptionalTextParams = attachmentOptionalTextView?.layoutParams as? RelativeLayout.LayoutParams
            val messageWarningViewId2 = messageWarningView?.id ?: return
            attachmentOptionalTextParams?.addRule(RelativeLayout.BELOW, messageWarningViewId2)
        } else {
            messageWarningView?.visibility = View.GONE

            // Adjust attachment textview below maxLengthWarningView
            val attachmentTextParams = attachmentTextView?.let { copy ->
                copy.layoutParams as? RelativeLayout.LayoutParams
            }
            val maxLengthWarningViewId = maxLengthWarningView?.id ?: return
            attachmentTextParams?.addRule(RelativeLayout.BELOW, maxLengthWarningViewId)

            // Adjust attachmentOptionalText below maxLengthWarningView
            val attachmentOptionalTextParams = attachmentOptionalTextView?.layoutParams as? RelativeLayout.LayoutParams
            val maxLengthWarningViewId2 = maxLengthWarningView?.id ?: return
            attachmentOptionalTextParams?.addRule(RelativeLayout.BELOW, maxLengthWarningViewId2)
        }
    }

    /**
     * Stops the chat service with an explicit intent. stopService has no effect when the service
     * is not running.
     */
    override fun stopChatService() {
        Logger.debug("Stopping potentially ongoing chats")
        context?.stopService(Intent(context, UjetChatService::class.java))
    }

    override fun showInstructionMessage(instructionMessage: String) {
        instructionMessageView?.setText(instructionMessage)
        instructionMessageView?.visibility = View.VISIBLE
    }

    /**
     * Paired with hideSendingState, which re-enables the button and hides its indicator.
     */
    override fun showSendingState() {
        sendButton?.isEnabled = false
        sendButton?.setIndicatorVisible(true)
    }

    override fun hideSendingState() {
        sendButton?.isEnabled = true
        sendButton?.setIndicatorVisible(false)
    }

    override fun finish() {
        activity?.finish()
    }

    /**
     * True for any non-empty message, including whitespace only.
     */
    override fun hasMessageText(): Boolean {
        val message = messageEditText?.text.toString()
        return message.length > 0
    }

    override fun onAttachmentsChanged() {
        refreshAttachmentViews()
    }

    /**
     * Sizes each slot's image from the screen, loads thumbnails for the presenter's files, wires
     * each remove button and hides slots past the file count. It then asks the preview's parent to
     * give focus to the add tile.
     */
    fun refreshAttachmentViews() {
        val context = context ?: return
        attachmentSlots?.let { slots ->
            slots.forEachIndexed { index, slot ->
                val imageView = slot.findViewById<ImageView>(R.id.imageView)
                val imageButton = slot.findViewById<ImageButton>(R.id.removeButton)

                // Each screen dimension is divided by 3.5, so a 1080 by 1920 screen gives 308 wide
                // and 548 high.
                val deviceHeight = displayMetrics?.heightPixels?.div(3.5)?.toInt() ?: DesignUtil.dpToPx(context, 80).toInt()
                val deviceWidth = displayMetrics?.widthPixels?.div(3.5)?.toInt() ?: DesignUtil.dpToPx(context, 100).toInt()

                if (displayMetrics != null) {

                    val layoutParams = imageView.layoutParams
                    val layoutParams2 = imageView.layoutParams

                    // Landscape uses the full height and half the width, portrait half the height
                    // and the full width. A 1080 by 1920 portrait screen gives 308 by 274.
                    layoutParams.height = if (Degrees.isLandscape(Degrees.getOrientation(context))) {
                        deviceHeight
                    } else {
                        deviceHeight / 2
                    }

                    layoutParams2.width = if (Degrees.isLandscape(Degrees.getOrientation(context))) {
                        deviceWidth / 2
                    } else {
                        deviceWidth
                    }

                    imageView.requestLayout()
                }

                // Slot i shows mediaFiles[i]. With no presenter the count is 0, so this slot
                // hides.
                if (index < presenter?.mediaFiles?.size ?: 0) {
                    presenter?.mediaFiles?.get(index)?.let { mediaFile ->
                        Graffiti.with(activity)
                            .from(mediaFile.thumbnailFilename)
                            .diskCache(false)
                            .into(imageView)

                        // A file with no local id makes this click do nothing. Otherwise the
                        // repository drops the file and the presenter reloads. The missing warning
                        // shows and send is re-evaluated unless a photo request is pending, then
                        // the slots and description refresh.
                        imageButton.setOnClickListener {
                            presenter?.run {
                                uploadRepository.removeMediaFile(mediaFile.localId ?: return@setOnClickListener)
                                onMediaChanged()
                                if (view.isActive && !SmartActionManager.pendingPhotoRequest) {
                                    view.setAttachmentMissingVisible(true)
                                    view.setSendEnabled(canSend())
                                }
                            }
                            refreshAttachmentViews()
                            updateAttachmentText()
                        }

                        slot.visibility = View.VISIBLE

                        mediaFile.originalFilename?.let { filePath ->
                            val displayName = filePath.substring(filePath.lastIndexOf("/").plus(1))
                            imageView.contentDescription = displayName

                            // After a picker visit, focus is moved back to the add tile once an
                            // attached file has been labeled.
                            if (pendingInitialFocus) {
                                val addImageView = attachmentAddImageView ?: return
                                activity?.run {
                                    addImageView.requestFocus()
                                    val accessibilityManager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                                    AccessibilityUtil.setupInitialFocus(accessibilityManager, addImageView)
                                }
                            }
                        }
                    }
                } else {
                    slot.visibility = View.GONE
                }
            }
        }

        // Requests focus for the add tile through the preview layout's parent.
        attachmentPreviewLayout?.parent?.requestChildFocus(attachmentAddLayout, attachmentAddLayout)
    }

    /**
     * Thin wrappers over Injection and singleton getters, used by onCreate and
     * updateAttachmentText.
     */
    private fun Activity.injectUploadRepository(): UploadRepository =
        Injection.provideUploadRepository(this)

    /**
     * The context parameter, not the receiver, is what goes to LocalRepository.getInstance.
     */
    private fun Activity.injectLocalRepository(context: Context): LocalRepository =
        LocalRepository.getInstance(context, Configuration.getInstance())

    private fun Activity.injectUjetContext(): UjetContext =
        Injection.provideUjetContext(this)

    private fun injectUseCaseHandler(): UseCaseHandler {
        return Injection.provideUseCaseHandler()
    }

    private fun injectDeflectedEventManager(context: Context): DeflectedEventManager {
        return Injection.provideDeflectedEventManager(context)
    }

    /**
     * The email repository singleton is built around the ApiManager that Injection provides for
     * this activity.
     */
    private fun Activity.injectEmailRepository(): EmailRepositoryImpl =
        EmailRepositoryImpl.getInstance(injectApiManager())

    private fun Activity.injectApiManager(): ApiManager =
        Injection.provideApiManager(this)
}
