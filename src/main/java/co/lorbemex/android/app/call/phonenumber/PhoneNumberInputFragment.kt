/*
 * Shows a screen that asks for the user's phone number with a country calling-code picker before a
 * call is created, in one of two layouts chosen by the call-create type in the fragment arguments.
 * onCreate builds a PhoneNumberInputPresenter from those arguments and a set of use cases, and
 * registers a fragment-result listener. The presenter then drives the screen through the View
 * methods: prefix, hint, button state, dialogs and navigation. Text edits reach
 * presenter.onPhoneNumberChanged through a watcher that is attached in onResume and removed in
 * onPause, the next button calls presenter.submit, and skip-and-call goes straight to the
 * presenter's call-create delegate. The region picker and the recording-disclaimer dialog report
 * back through the parent fragment manager under this fragment's tag, and handleFragmentResult
 * then updates the presenter or restores the next button.
 */
package co.lorbemex.android.app.call.phonenumber

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import co.lorbemex.android.R
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.call.regionCode.RegionCodeFragment
import co.lorbemex.android.app.call.scheduled.confirm.ScheduleConfirmDialogFragment
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.confirmation.ConfirmationDialogFragment
import co.lorbemex.android.app.csat.UjetCsatActivity
import co.lorbemex.android.app.error.AlertDialogFragment
import co.lorbemex.android.app.survey.UjetSurveyActivity
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.device.usecase.GetPhoneNumber
import co.lorbemex.android.clean.domain.device.usecase.SavePhoneNumber
import co.lorbemex.android.clean.domain.enduser.usecase.GetEndUser
import co.lorbemex.android.clean.domain.inappivrcall.usecase.InformInAppIvrCall
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.common.util.ApplicationUtil
import co.lorbemex.android.common.util.RecordingPermissionUtils
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.constant.CallCreateType
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler
import java.util.Date
import java.util.Locale

/**
 * Build instances with newInstance, because onCreate closes the whole activity when no arguments
 * are set.
 */
internal class PhoneNumberInputFragment : BaseFragment(), PhoneNumberInputContract.View {
    /**
     * Stays null unless onCreate finds a call-create type argument; every use goes through a safe
     * call, so without a presenter, clicks and text changes do nothing.
     */
    internal var presenter: PhoneNumberInputPresenter? = null

    /**
     * Parsed in onCreate and compared with InAppIvrCall in onCreateView to pick the layout, so it
     * must be set before the view is created.
     */
    private var callCreateType: CallCreateType? = null

    private var countryCodeLayout: LinearLayout? = null

    private var countryCodeView: TextView? = null

    private var phoneNumberEditText: EditText? = null

    private var nextButton: FancyButton? = null

    private var skipAndCallButton: FancyButton? = null

    /**
     * Only the standard layout assigns this, so setButtonEnabled has no visible effect in the
     * in-app IVR layout.
     */
    private var disclaimerView: TextView? = null

    /**
     * Read from KEY_SKIP_BUTTON_VISIBILITY, false when absent; only the in-app IVR layout uses it,
     * to set the skip-and-call button's visibility.
     */
    private var skipButtonHidden: Boolean = false

    private var phoneDeflectionType: String? = null

    /**
     * Goes through the presenter's view and only while that view is active, so a tap before a
     * presenter exists, or once the view is inactive, opens no region picker.
     */
    private val countryCodeClickListener: View.OnClickListener = View.OnClickListener {
        presenter?.let { presenter ->
            if (presenter.view.isActive) {
                presenter.view.showRegionCode()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copied into a local so the null check below also covers the presenter and repositories
        // built from it.
        val activity = activity
        if (activity == null) {
            finish()
            return
        }
        // Without arguments there is no call-create type, so the activity is closed instead of
        // showing a screen with no presenter.
        if (arguments == null) {
            Logger.w("Call create type doesn't exists")
            finish()
            return
        }

        // When this string is missing, no presenter is built and no result listener is registered,
        // but the view is still created. valueOf throws for any string that is not an exact
        // CallCreateType name; newInstance stores InAppIvrCall.name.
        val callCreateTypeString = arguments?.getString(ARGS_CALL_CREATE_TYPE)
        if (callCreateTypeString != null) {
            callCreateType = CallCreateType.valueOf(callCreateTypeString)
            val ivrPhoneNumber = arguments?.getString(KEY_IVR_PHONE_NUMBER)
            skipButtonHidden = arguments?.getBoolean(KEY_SKIP_BUTTON_VISIBILITY) ?: false
            phoneDeflectionType = arguments?.getString(KEY_PHONE_DEFLECTION_TYPE)
            // The safe cast yields null when the entry is missing or is not a Date.
            val scheduledDate = arguments?.getSerializable(KEY_SCHEDULED_DATE) as? Date
            val ujetContext = ujetContext
            val localRepository = LocalRepository.getInstance(activity, Configuration.getInstance())
            val apiManager = apiManager

            callCreateType?.let {
                // Each use case gets its repository from Injection with the activity context;
                // passing this fragment as the view is what lets the presenter call back into the
                // View overrides below.
                presenter = PhoneNumberInputPresenter(
                    activity,
                    ujetContext,
                    localRepository,
                    apiManager,
                    it,
                    phoneDeflectionType,
                    ivrPhoneNumber,
                    scheduledDate,
                    this,
                    Injection.provideUseCaseHandler(),
                    SavePhoneNumber(Injection.provideDeviceRepository(activity)),
                    GetPhoneNumber(Injection.provideDeviceRepository(activity)),
                    GetCompany(Injection.provideCompanyRepository(activity)),
                    GetSelectedMenuId(Injection.provideMenuRepository(activity)),
                    GetSelectedMenu(
                        Injection.provideMenuRepository(activity),
                        Injection.provideLanguageChooser(activity)
                    ),
                    GetEndUser(Injection.provideEndUserRepository(activity)),
                    ChooseLanguage(Injection.provideLanguageChooser(activity)),
                    InformInAppIvrCall(Injection.provideInAppIvrCallRepository(activity))
                )
            }

            // The listener is tied to this fragment's lifecycle, so a result sent while the
            // fragment is not started is held until it starts again.
            registerFragmentResultListener()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Enum entries are singletons, so identity comparison works. The in-app IVR branch builds
        // its own title and skip-and-call button, while the standard branch hides the description
        // and sets up the disclaimer.
        val root = if (callCreateType === CallCreateType.InAppIvrCall) {
            inflateInAppIvrView(inflater, container)
        } else {
            inflater.inflate(R.layout.ujet_fragment_phone_number_input, container, false)
                .also { root ->
                    UjetViewStyler.styleFragmentBottomBackground(ujetStyle, root)

                    val titleView = root.findViewById<TextView>(R.id.title_view)
                    UjetViewStyler.overrideTypeface(ujetStyle, titleView)
                    UjetViewStyler.stylePrimaryText(ujetStyle, titleView)
                    titleView.text = getString(R.string.ujet_ask_phone_number_title)

                    root.findViewById<View>(R.id.description).visibility = View.GONE

                    disclaimerView = root.findViewById(R.id.disclaimer)
                    // Hides the disclaimer at the start, before any presenter call; it reappears
                    // only when setButtonEnabled(true) is called.
                    setButtonEnabled(false)

                    setupViews(root)
                }
        }

        // Runs after either layout has assigned phoneNumberEditText, because restorePhoneNumber
        // does nothing while that field is null.
        restorePhoneNumber(savedInstanceState)

        // The exit menu's title selection goes to onMenuItemTitleSelected, and clicks on it or on
        // home go to onMenuItemClick.
        registerNavigationBarMenu(
            R.menu.ujet_menu_exit,
            menuItemCallback = ::onMenuItemTitleSelected,
            itemSelectedCallback = ::onMenuItemClick
        )

        return root
    }

    override fun onPause() {
        // Paired with addTextChangedListener in onResume, so the watcher is not added twice across
        // pause and resume and sends nothing to the presenter while paused.
        phoneNumberEditText?.removeTextChangedListener(phoneNumberTextWatcher)

        // Hide keyboard
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // windowToken is null when the field is not attached to a window, and then there is no
        // keyboard to hide.
        phoneNumberEditText?.windowToken?.let {
            inputMethodManager.hideSoftInputFromWindow(it, 0)
        }

        super.onPause()
    }

    private fun registerFragmentResultListener() {
        // Results from the region picker and the disclaimer dialog arrive here because both are
        // started with TAG, which equals KEY_RESULT_REQUEST_KEY; handleFragmentResult checks the
        // key again.
        parentFragmentManager.setFragmentResultListener(KEY_RESULT_REQUEST_KEY, this) { requestKey, result ->
            handleFragmentResult(this, requestKey, result)
        }
    }

    private fun setupViews(root: View) {
        // Starts disabled. Only setSubmitEnabled, hideLoading, showConfirmDialog or a cancelled
        // disclaimer dialog enable it again.
        nextButton = root.findViewById<FancyButton>(R.id.next_button)?.apply {
            isEnabled = false
            setOnClickListener {
                onNextButtonClicked(this, it)
            }
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)
        }

        countryCodeView = root.findViewById<TextView?>(R.id.country_code)?.apply {
            UjetViewStyler.overrideTypeface(ujetStyle, this)
            UjetViewStyler.stylePrimaryText(ujetStyle, this)
        }

        root.findViewById<ImageView>(R.id.country_code_icon).setColorFilter(ujetStyle.colorPrimary)

        // The whole row, not just the code text, opens the region picker through
        // countryCodeClickListener.
        countryCodeLayout = root.findViewById<LinearLayout>(R.id.country_code_layout).apply {
            setOnClickListener(countryCodeClickListener)
        }

        phoneNumberEditText = root.findViewById<EditText>(R.id.phone_number)?.also {
            UjetViewStyler.stylePrimaryEditText(ujetStyle, it)
            UjetViewStyler.overrideTypeface(ujetStyle, it)
        }

        phoneNumberEditText?.let {
            AccessibilityUtil.overrideContentDescription(
                it,
                getString(R.string.ujet_ask_phone_number_title)
            )
        }

        root.findViewById<View>(R.id.phone_number_under_bar).setBackgroundColor(ujetStyle.colorPrimary)

        // Tapping anywhere in the boundary area focuses the field, puts the cursor at the end and
        // raises the keyboard.
        root.findViewById<View>(R.id.phone_number_boundary).setOnClickListener {
            showKeyboardForPhoneNumber(it)
        }

        root.findViewById<LinearLayout>(R.id.phone_number_layout).setBackgroundColor(
            ujetStyle.pickerBackgroundColor
        )
    }

    /**
     * Builds the in-app IVR layout with a capitalized short title and calls setupViews for the
     * views it shares with the standard layout. It then adds the skip-and-call button, which the
     * standard layout lacks.
     */
    private fun inflateInAppIvrView(inflater: LayoutInflater, container: ViewGroup?): View {
        val root = inflater.inflate(R.layout.ujet_fragment_phone_number_input_in_app_ivr, container, false)
        UjetViewStyler.styleFragmentBottomBackground(ujetStyle, root)

        val titleView = root.findViewById<TextView>(R.id.title_view)
        UjetViewStyler.overrideTypeface(ujetStyle, titleView)
        UjetViewStyler.stylePrimaryText(ujetStyle, titleView)
        titleView.isAllCaps = true
        titleView.setText(R.string.ujet_ask_phone_number_title_lite)
        titleView.contentDescription = getString(R.string.ujet_ask_phone_number_title_lite)

        setupViews(root)
        // Has to come after setupViews, which is what assigns phoneNumberEditText.
        phoneNumberEditText?.typeface = ujetStyle.typeFace

        skipAndCallButton = root.findViewById<FancyButton?>(R.id.skip_and_call_button)?.apply {
            UjetViewStyler.styleFlatButton(ujetStyle, this)
            visibility = if (skipButtonHidden) View.GONE else View.VISIBLE
            setOnClickListener {
                onSubmitButtonClicked(this, it)
            }
        }

        root.findViewById<TextView>(R.id.description).apply {
            UjetViewStyler.overrideTypeface(ujetStyle, this)
            UjetViewStyler.styleSecondaryText(ujetStyle, this)
        }

        return root
    }

    override fun onDestroyView() {
        // After these are cleared, view-facing methods such as setSubmitEnabled or
        // showCountryPrefix do nothing through their safe calls until the view is created again.
        nextButton = null
        skipAndCallButton = null
        countryCodeView = null
        phoneNumberEditText = null
        countryCodeLayout = null
        // Clears the shared flag so that a recreated view does not move focus to the country code
        // in onResume.
        AccessibilityUtil.isCountryCodeClicked = false
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        setTitle(getString(R.string.ujet_common_support).uppercase(Locale.getDefault()))

        // Runs on every resume, so the presenter refreshes the screen each time the fragment
        // returns to the foreground.
        presenter?.loadInitialData()

        phoneNumberEditText?.addTextChangedListener(phoneNumberTextWatcher)
        // When the flag is set, focus returns to the country code row and a focus event is sent so
        // TalkBack announces it.
        if (AccessibilityUtil.isCountryCodeClicked) {
            countryCodeLayout?.requestFocus()
            countryCodeLayout?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
        // The toolbar keyboard navigation is wired after the next layout pass; see
        // focusCountryCodeAfterLayout.
        focusCountryCodeAfterLayout()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves an empty string when the view is gone; restorePhoneNumber skips empty strings, so
        // nothing is restored in that case.
        val phoneNumberText = phoneNumberEditText?.text?.toString() ?: ""
        outState.putString(KEY_PHONE_NUMBER, phoneNumberText)
    }

    override fun showCountryPrefix(countryCode: String) {
        countryCodeView?.text = countryCode
        countryCodeView?.let { AccessibilityUtil.addButtonRole(it) }
    }

    override fun showPhoneNumber(phoneNumber: String) {
        // Sets only the hint; the field's text is unchanged.
        phoneNumberEditText?.hint = phoneNumber
    }

    override fun showEmptyState() {
        // Changes nothing on screen; the invalid-number message is only announced, and only when
        // an accessibility manager is available.
        val accessibilityManager = activity?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        accessibilityManager?.let { manager ->
            AccessibilityUtil.invokeTalkbackAnnouncementEvent(manager, getString(R.string.ujet_ask_phone_number_invalid_title))
        }
    }

    override fun showHint(phoneNumber: String) {
        // Sets the real text, which reaches the presenter through the watcher whenever it is
        // attached.
        phoneNumberEditText?.setText(phoneNumber)
    }

    override fun setSubmitEnabled(enabled: Boolean) {
        nextButton?.isEnabled = enabled
    }

    override fun showNumberEntry() {
        // Returns silently when the fragment is detached, so no task is finished and no activity
        // started.
        val activity = activity ?: return
        if (!isAdded) return

        // Ends the current task first, then opens the CSAT activity from the same activity
        // reference.
        ActivityHelper.finishTask(activity)
        UjetCsatActivity.start(activity)
    }

    override fun showLoading() {
        val activity = activity ?: return
        if (!isAdded) return

        // Same sequence as showNumberEntry, but opens the survey activity.
        ActivityHelper.finishTask(activity)
        UjetSurveyActivity.start(activity)
    }

    override fun showError(recordingPermissionStatus: String) {
        val context = activity ?: return
        if (!isAdded) return

        // Only stores the recording-permission status with the application context; nothing is
        // shown.
        RecordingPermissionUtils.saveRecordingState(recordingPermissionStatus, context.applicationContext)
    }

    override fun showHealthCheckError(code: Int, errorMessage: String?) {
        if (!isAdded) return

        val activity = activity
        // A scheduled-call event with the code is recorded only when a message is present; the
        // confirm dialog below is shown either way.
        if (activity != null && isAdded && !errorMessage.isNullOrEmpty()) {
            val deflectedEventManager = Injection.provideDeflectedEventManager(activity)
            deflectedEventManager.recordCallScheduled(code, errorMessage)
        }

        val fragment = ScheduleConfirmDialogFragment()
        fragment.show(parentFragmentManager, "ScheduleConfirmDialogFragment")
    }

    override fun showConfirmDialog(
        title: String?,
        errorMessage: String,
        confirmButtonMessage: String?,
        onDismissCallback: (() -> Unit)?
    ) {
        if (!isAdded) return

        // Re-enables the next button and hides its spinner before the alert, so the user can retry
        // after dismissing it.
        nextButton?.isEnabled = true
        nextButton?.setIndicatorVisible(false)

        AlertDialogFragment().also {
            // The title, message and button label come from the caller; the dialog is always
            // flagged as an error with no alert icon.
            it.arguments = Bundle().apply {
                putString("title", title)
                putString("message", errorMessage)
                putString("confirm_button_message", confirmButtonMessage)
                putBoolean("error", true)
                putBoolean("alert_icon_enabled", false)
            }
            it.onDismissCallback = onDismissCallback
        }.show(parentFragmentManager, "AlertDialogFragment")
    }

    private fun onMenuItemTitleSelected(menuItem: MenuItem) {
        // Applies the selected item's title as the heading on the main thread.
        applyMenuItemHeadingOnMainThread(menuItem.title.toString())
    }

    private fun onMenuItemClick(menuItemId: Int): Boolean {
        when (menuItemId) {
            // Exit closes the screen through the presenter's view only while it is active, but the
            // rating prompt check runs either way.
            R.id.ujet_menu_item_exit -> {
                presenter?.let { presenter ->
                    if (presenter.view.isActive) {
                        presenter.view.finish()
                    }

                    presenter.showRatingIfNeeded()
                }
            }
            android.R.id.home -> {
                when {
                    // If a fragment tagged LoadingStateFragment is in the parent manager, the
                    // activity is closed instead of going back a step.
                    parentFragmentManager.findFragmentByTag("LoadingStateFragment") != null -> finish()
                    else -> {
                        presenter?.let { presenter ->
                            if (presenter.view.isActive) {
                                // showPhoneInput pops one back-stack entry or finishes; the shared
                                // flag records that back was pressed.
                                presenter.view.showPhoneInput()
                                AccessibilityUtil.isBackButtonClicked = true
                            }

                            if (presenter.callCreateType === CallCreateType.InAppIvrCall) {
                                presenter.showRatingIfNeeded()
                            }
                        }
                    }
                }
            }
            else -> return false
        }
        // Returning true marks the exit and home items as handled; any other id returns false so
        // other handlers can process it.
        return true
    }

    override fun showCallingScreen() {
        val context = activity ?: return
        if (!isAdded) return

        // The string is filled with the app label and then flattened from HTML to plain text for
        // the dialog message.
        val message = HtmlCompat.fromHtml(
            getString(
                R.string.ujet_ask_to_record_description,
                ApplicationUtil.getAppLabel(context.applicationContext)
            ), HtmlCompat.FROM_HTML_MODE_LEGACY
        ).toString()

        // The yes label is the first button and no is the second; handleFragmentResult maps the
        // first to true and the second to false for recording permission.
        ConfirmationDialogFragment.newInstance(
            TAG,
            DIALOG_REQUEST_CODE_CALL_RECORDING_DISCLAIMER,
            getString(R.string.ujet_channel_title),
            message,
            getString(R.string.ujet_common_yes),
            getString(R.string.ujet_common_no)
        ).show(parentFragmentManager, "Confirmation Dialog Fragment")
    }

    override fun showRegionCode() {
        val fragment = RegionCodeFragment()
        // The request key and code are passed so that the picker's result comes back to this
        // fragment's listener under code 9.
        fragment.arguments = bundleOf(
            "args_request_key" to TAG,
            "args_request_code" to REQUEST_CODE_REGION_CODE
        )

        FragmentHelper.replaceFragment(this, fragment, "RegionCodeFragment")
    }

    override fun setButtonEnabled(enabled: Boolean) {
        // Shows or hides the disclaimer text and restyles it on each call; the next button itself
        // is not touched.
        disclaimerView?.let { disclaimerView ->
            UjetViewStyler.overrideTypeface(ujetStyle, disclaimerView)
            UjetViewStyler.styleSecondaryText(ujetStyle, disclaimerView)
            disclaimerView.visibility = if (enabled) View.VISIBLE else View.GONE
        }
    }

    override fun showPhoneInput() {
        // For example, with two entries the top one is popped and the previous screen shows; with
        // one or none the activity is closed.
        val backStackEntryCount = parentFragmentManager.backStackEntryCount
        if (backStackEntryCount > 1) {
            parentFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    override fun finish() {
        // Closes the whole host activity, not just this fragment.
        activity?.finish()
    }

    /**
     * Hides the next button's spinner and enables it again, so the user can retry.
     */
    override fun hideLoading() {
        nextButton?.setIndicatorVisible(false)
        nextButton?.isEnabled = true
    }

    private fun focusCountryCodeAfterLayout() {
        // Posted so that it runs after layout, when the toolbar's menu item views exist.
        view?.post {
            setupMenuAccessibility()
        }
    }

    /**
     * overriding TalkBack actions for Toolbar menu keyboard accessibility
     * setting up the clicks and focus logic for Keyboard
     */
    private fun PhoneNumberInputFragment.setupMenuAccessibility() {
        // The toolbar is looked up in the host activity; if there is none, no keyboard navigation
        // is wired.
        activity?.run {
            findViewById<Toolbar>(
                R.id.toolbar
            )
        }?.let { toolbar ->
            val actionMenuItemView = getMenuItemView(
                toolbar,
                R.id.ujet_menu_item_exit
            )

            // Keyboard order: the exit item and the back button lead to the country code row, and
            // the country code row leads to the next button.
            AccessibilityUtil.setupKeyboardAccessibility(
                actionMenuItemView,
                nextAction = ::focusCountryCodeOnLongClick
            )

            AccessibilityUtil.setupKeyboardAccessibility(
                backButton,
                nextAction = ::focusCountryCodeLayout
            )

            AccessibilityUtil.setupKeyboardAccessibility(
                countryCodeLayout,
                nextAction = ::focusNextButton
            )
        }
    }

    /**
     *  Focus on next button on long click
     */
    private fun focusNextButton(view: View): Boolean {
        // Moves focus only when the button is enabled, but always returns true to report the
        // action as handled.
        nextButton?.let {
            if (it.isEnabled) {
                nextButton?.requestFocus()
            }
        }
        return true
    }

    /**
     *  Focus on country/phone code layout on long click
     */
    private fun focusCountryCodeOnLongClick(view: View): Boolean {
        // Always returns true, whether or not focus moved.
        countryCodeLayout?.requestFocus()
        return true
    }

    /**
     *  Focus on country/phone code layout on reverse click
     */
    private fun focusCountryCodeLayout(view: View): Boolean {
        countryCodeLayout?.requestFocus()
        return true
    }

    private val phoneNumberTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable) {
            // The presenter sees the new text before the hint is rewritten.
            presenter?.onPhoneNumberChanged(s)
            phoneNumberEditText?.apply {
                // Each character is followed by a space, so "555" becomes "5 5 5 ". An empty input
                // gives an empty string, and the fixed sample number is used instead.
                val prettyInput = s.replace(Regex("."), "$0 ")
                hint = if (prettyInput.isEmpty()) "(201) 555-0123" else prettyInput
            }
        }
    }

    private fun showKeyboardForPhoneNumber(view: View) {
        phoneNumberEditText?.let {
            it.requestFocus()
            // Puts the cursor after the last character so typing appends to the number.
            it.setSelection(it.length())

            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            phoneNumberEditText?.let { editText -> imm.showSoftInput(editText, 0) }
        }
    }

    private fun restorePhoneNumber(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            it.getString(KEY_PHONE_NUMBER)?.let { phoneNumber ->
                if (phoneNumber.isNotEmpty() && phoneNumberEditText != null) {
                    // Deferred to the field's message queue so the text is set after the view is
                    // attached, not during onCreateView.
                    phoneNumberEditText?.post {
                        applyPhoneNumber(phoneNumber)
                    }
                }
            }
        }
    }

    private fun applyPhoneNumber(phoneNumber: String) {
        showHint(phoneNumber)
    }

    private fun onNextButtonClicked(fancyButton: FancyButton, view: View) {
        // The button is disabled and shows its spinner before submitting, so double taps can't
        // submit twice; skip-and-call is disabled too.
        fancyButton.isEnabled = false

        fancyButton.setIndicatorVisible(true)
        skipAndCallButton?.isEnabled = false
        presenter?.submit()
    }

    private fun onSubmitButtonClicked(fancyButton: FancyButton, view: View) {
        // Skip-and-call also locks the next button with its spinner, so neither button can be
        // pressed while the call is created.
        nextButton?.isEnabled = false
        nextButton?.setIndicatorVisible(true)

        fancyButton.isEnabled = false
        presenter?.let { presenter ->
            if (presenter.callCreateType === CallCreateType.InAppIvrCall) {
                presenter.showRatingIfNeeded()
            }

            // Skips presenter.submit and asks the delegate directly, passing null first, then the
            // presenter's call label and scheduled date.
            presenter.callCreateDelegate?.createCall(null, presenter.callLabel, presenter.scheduledDate)
        }
    }

    companion object {
        private const val TAG = "PhoneNumberInputFragment"

        /**
         * The region picker must send back this code for its selection to be applied.
         */
        const val REQUEST_CODE_REGION_CODE = 9

        private const val DIALOG_REQUEST_CODE_CALL_RECORDING_DISCLAIMER = 1005

        private const val ARGS_CALL_CREATE_TYPE = "call_create_type"

        private const val KEY_PHONE_NUMBER = "phone_number"

        private const val KEY_SKIP_BUTTON_VISIBILITY = "skip_button_visibility"

        private const val KEY_IVR_PHONE_NUMBER = "ivr_phone_number"

        private const val KEY_PHONE_DEFLECTION_TYPE = "phone_deflection_type"

        private const val KEY_SCHEDULED_DATE = "scheduled_date"

        /**
         * Must equal TAG, because TAG is the request key given to the picker and the dialog, and
         * this is the key the listener matches.
         */
        private const val KEY_RESULT_REQUEST_KEY = "PhoneNumberInputFragment"

        /**
         * Always stores InAppIvrCall and no scheduled date, so a fragment built here gives its
         * presenter a null date.
         */
        fun newInstance(ivrPhoneNumber: String?, skipButtonHidden: Boolean, phoneDeflectionType: String?): PhoneNumberInputFragment {
            val args = Bundle().apply {
                putString(ARGS_CALL_CREATE_TYPE, CallCreateType.InAppIvrCall.name)
                putString(KEY_IVR_PHONE_NUMBER, ivrPhoneNumber)
                putBoolean(KEY_SKIP_BUTTON_VISIBILITY, skipButtonHidden)
                putString(KEY_PHONE_DEFLECTION_TYPE, phoneDeflectionType)
            }
            return PhoneNumberInputFragment().also {
                it.arguments = args
            }
        }

        /**
         * Lives in the companion and receives the fragment explicitly, reading its presenter and
         * nextButton directly.
         */
        private fun handleFragmentResult(fragment: PhoneNumberInputFragment, requestKey: String, result: Bundle) {
            if (KEY_RESULT_REQUEST_KEY == requestKey) {
                // getInt returns 0 for a missing entry. RESULT_CANCELED is 0 and RESULT_OK is -1,
                // so a disclaimer result without a result_code is treated as a cancel.
                val requestCode = result.getInt("request_code")
                val resultCode = result.getInt("result_code")
                when (requestCode) {
                    REQUEST_CODE_REGION_CODE -> {
                        when (resultCode) {
                            Activity.RESULT_OK -> {
                                // A picker result other than RESULT_OK leaves the presenter's
                                // country unchanged.
                                val region = result.getString("region_code")
                                fragment.presenter?.apply {
                                    countryCode = region
                                    callingCode = phoneNumberUtil.getCountryCodeForRegion(region)
                                        .toString()
                                    // Clears the national number so initializeNumber starts from
                                    // the new region's calling code.
                                    nationalNumber = null
                                    initializeNumber()
                                }
                            }
                        }
                    }
                    DIALOG_REQUEST_CODE_CALL_RECORDING_DISCLAIMER -> {
                        when (resultCode) {
                            Activity.RESULT_OK -> {
                                when {
                                    // The first-button flag is checked before the second; if
                                    // neither is set, the presenter is not called.
                                    result.getBoolean(
                                        "extras_first_button_clicked",
                                        false
                                    ) -> {
                                        fragment.presenter?.onRecordingPermissionResult(true)
                                    }
                                    result.getBoolean(
                                        "extras_second_button_clicked",
                                        false
                                    ) -> {
                                        fragment.presenter?.onRecordingPermissionResult(false)
                                    }
                                }
                            }
                            Activity.RESULT_CANCELED -> {
                                // A cancelled disclaimer restores the next button the same way
                                // hideLoading does, so the user can submit again.
                                fragment.nextButton?.let {
                                    it.setIndicatorVisible(false)
                                    it.isEnabled = true
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
