/*
 * Collects a phone number for a call: it picks a starting country and number, formats and checks
 * what the user types with libphonenumber, saves the number and passes "+code number" to a
 * call-create delegate. The delegate is chosen from callCreateType. loadInitialData starts three
 * use cases. The end-user lookup and the saved-number lookup each set a flag, and whichever of
 * them finishes second runs initializeNumber. The selected-menu lookup sets recordingAskUser,
 * which decides whether submit creates the call at once. countryCode, callingCode and digitCount
 * stay null until initializeNumber has run, so typing and submitting rely on loadInitialData being
 * called first.
 */
package co.lorbemex.android.app.call.phonenumber

import android.content.Context
import android.text.Editable
import androidx.fragment.app.FragmentActivity
import co.lorbemex.android.R
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.app.call.phonenumber.callCreate.CallCreateDelegate
import co.lorbemex.android.app.call.phonenumber.callCreate.InAppIvrCallCreateDelegate
import co.lorbemex.android.app.call.phonenumber.callCreate.ScheduledCallCreateDelegate
import co.lorbemex.android.clean.domain.EmptyUseCaseCallback
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.device.usecase.GetPhoneNumber
import co.lorbemex.android.clean.domain.device.usecase.SavePhoneNumber
import co.lorbemex.android.clean.domain.enduser.usecase.GetEndUser
import co.lorbemex.android.clean.domain.inappivrcall.usecase.InformInAppIvrCall
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.clean.entity.device.PhoneNumber
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.constant.CallCreateType
import co.lorbemex.android.libs.logger.Logger
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Date
import java.util.Locale

/**
 * Most UI calls that can run after the screen has gone are guarded by view.isActive(), so results
 * that arrive late are dropped instead of touching a dead view.
 */
internal class PhoneNumberInputPresenter(
        context: FragmentActivity,
        val ujetContext: UjetContext,
        val localRepository: LocalRepository,
        apiManager: ApiManager,
        val callCreateType: CallCreateType,
        val callLabel: String?,
        defaultNumber: String?,
        val scheduledDate: Date?,
        val view: PhoneNumberInputContract.View,
        val useCaseHandler: UseCaseHandler,
        val savePhoneNumber: SavePhoneNumber,
        val getPhoneNumber: GetPhoneNumber,
        getCompany: GetCompany,
        getSelectedMenuId: GetSelectedMenuId,
        val getSelectedMenu: GetSelectedMenu,
        val getEndUser: GetEndUser,
        chooseLanguage: ChooseLanguage,
        informInAppIvrCall: InformInAppIvrCall
) : PhoneNumberInputContract.Presenter {

    /**
     * Holds the FragmentActivity passed in; here it is only used to read string resources for
     * dialogs and messages.
     */
    val context: Context = context

    /**
     * ISO region code such as "US", used as the region when parsing and when looking up example
     * numbers.
     */
    internal var countryCode: String? = null

    /**
     * Country calling digits without the plus, such as "1"; createCall and the prefix label add
     * the "+" themselves.
     */
    internal var callingCode: String? = null

    /**
     * National digits with the calling code, spaces and dashes removed; this is the value that is
     * saved and dialed.
     */
    internal var nationalNumber: String? = null

    /**
     * Cleared digits from the previous onPhoneNumberChanged call; the empty state is shown only
     * when the input has not shrunk since then.
     */
    private var lastDigits: String? = null

    /**
     * Number of digits in the region's example number, set by updateDigitCount; it stays null
     * until initializeNumber runs.
     */
    private var digitCount: Int? = null

    private var endUserPhoneNumber: String? = null

    /**
     * This flag and savedNumberLoaded are set on success and on error alike, so initializeNumber
     * still runs when either lookup fails.
     */
    private var endUserLoaded: Boolean = false

    private var savedNumberLoaded: Boolean = false

    /**
     * True only when the menu's recording option is exactly "record_ask_user"; it is false on
     * error or when no option is set.
     */
    private var recordingAskUser: Boolean = false

    private var savedPhoneNumber: PhoneNumber? = null

    internal val phoneNumberUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    internal val callCreateDelegate: CallCreateDelegate?

    init {
        // Only Scheduled and InAppIvrCall get a delegate; for any other type the delegate is null,
        // and initializeCallCreate then closes the screen.
        callCreateDelegate = when (callCreateType) {
            CallCreateType.Scheduled -> {
                ScheduledCallCreateDelegate(context, ujetContext, apiManager, localRepository, view, useCaseHandler, chooseLanguage, getSelectedMenuId, defaultNumber)
            }
            CallCreateType.InAppIvrCall -> {
                InAppIvrCallCreateDelegate(context, ujetContext, useCaseHandler, getCompany, getSelectedMenuId, informInAppIvrCall, chooseLanguage, view, defaultNumber)
            }
            else -> {
                null
            }
        }
    }

    override fun submit() {
        // A scheduled time already in the past is checked first, so nothing is saved or created;
        // the dialog action returns the user to phone input.
        if (scheduledDate != null && scheduledDate.before(Date())) {
            // Scheduled time is in the past
            view.showConfirmDialog(
                    context.getString(R.string.ujet_schedule_time_error_title),
                    context.getString(R.string.ujet_schedule_time_error_message),
                    context.getString(R.string.ujet_common_reschedule)
            ) {
                view.showPhoneInput()
                showRatingIfNeeded()
            }
            return
        }

        // An empty number shows a message. A missing country on the next check returns without any
        // message, which happens when initializeNumber has not run yet.
        if (nationalNumber == null || nationalNumber!!.isEmpty()) {
            view.showMessage(context.getString(R.string.ujet_ask_phone_number_invalid_message))
            return
        }

        if (callingCode == null || countryCode == null) {
            return
        }

        val phoneNumber = PhoneNumber(callingCode!!, nationalNumber!!, countryCode!!)
        // Saving is fire-and-forget and happens before the isActive check, so the number is stored
        // even if the screen has gone.
        useCaseHandler.execute(savePhoneNumber, SavePhoneNumber.RequestValues(phoneNumber))

        if (!view.isActive()) {
            return
        }

        // A scheduled call that needs recording consent stops at the calling screen; in this
        // class, only onRecordingPermissionResult goes on to call createCall with the user's
        // answer.
        if (CallCreateType.Scheduled == callCreateType && recordingAskUser) {
            view.showCallingScreen()
            return
        }

        // Every other case reports that consent was not asked and creates the call at once; only
        // in-app IVR calls then check for a rating.
        view.showError(RECORDING_PERMISSION_NOT_ASKED)
        createCall()

        if (CallCreateType.InAppIvrCall == callCreateType) {
            showRatingIfNeeded()
        }
    }

    /**
     * Returns early when rating is not possible. If the rated communication was answered, rating
     * is switched off and the survey is marked unanswered before showLoading; otherwise
     * showNumberEntry runs only if canRate allows it.
     */
    internal fun showRatingIfNeeded() {
        val rateRepository = localRepository.rateRepository
        if (!rateRepository.isRatePossible) return

        val communication = rateRepository.ratedCommunication
        if (communication?.isAnswered == true) {
            rateRepository.setRatePossible(false)
            rateRepository.markSurveyUnanswered()
            view.showLoading()
            return
        }

        if (rateRepository.canRate()) {
            view.showNumberEntry()
        }
    }

    /**
     * With no delegate, a warning is logged and the screen is finished, so loadInitialData stops
     * right after this call.
     */
    private fun initializeCallCreate() {
        if (callCreateDelegate == null) {
            Logger.w("Invalid call create type: %s", callCreateType)

            if (view.isActive()) {
                // Return back to previous screen
                view.finish()
                showRatingIfNeeded()
            }

            return
        }

        callCreateDelegate.initialize()
    }

    override fun loadInitialData() {
        // Initialize call create delegate
        initializeCallCreate()
        if (callCreateDelegate == null) {
            return
        }

        // Load end user phone number if exists
        useCaseHandler.execute(getEndUser,
                GetEndUser.RequestValues(),
                object : UseCase.UseCaseCallback<GetEndUser.ResponseValue> {
                    override fun onSuccess(response: GetEndUser.ResponseValue) {
                        // The phone may be null; initializeNumber uses it only when no saved
                        // number supplied digits.
                        endUserPhoneNumber = response.endUser.phone
                        endUserLoaded = true

                        if (savedNumberLoaded) {
                            initializeNumber()
                        }
                    }

                    override fun onError() {
                        endUserLoaded = true

                        if (savedNumberLoaded) {
                            initializeNumber()
                        }
                    }
                })

        // Try to load saved phone number
        useCaseHandler.execute(getPhoneNumber,
                GetPhoneNumber.RequestValues(),
                object : UseCase.UseCaseCallback<GetPhoneNumber.ResponseValue> {
                    override fun onSuccess(response: GetPhoneNumber.ResponseValue) {
                        savedPhoneNumber = response.phoneNumber
                        savedNumberLoaded = true

                        if (endUserLoaded) {
                            initializeNumber()
                        }
                    }

                    override fun onError() {
                        savedNumberLoaded = true

                        if (endUserLoaded) {
                            initializeNumber()
                        }
                    }
                })

        // Load configured recording option
        useCaseHandler.execute(getSelectedMenu,
                GetSelectedMenu.RequestValues(ujetContext.menuKey),
                object : EmptyUseCaseCallback<GetSelectedMenu.ResponseValue>() {
                    override fun onSuccess(response: GetSelectedMenu.ResponseValue) {
                        val recordingOption = response.menu.recordingOption

                        val consentNeeded: Boolean
                        val buttonEnabled: Boolean
                        // Mapping: null or empty gives no consent and a disabled button,
                        // "record_ask_user" gives consent with a disabled button, "record_always"
                        // gives an enabled button without consent, and any other value gives both
                        // false.
                        if (recordingOption == null || recordingOption.isEmpty()) {
                            // recording option is not defined
                            consentNeeded = false
                            buttonEnabled = false
                        } else {
                            consentNeeded = "record_ask_user" == recordingOption
                            buttonEnabled = "record_always" == recordingOption
                        }

                        recordingAskUser = consentNeeded

                        if (view.isActive()) {
                            view.setButtonEnabled(buttonEnabled)
                        }
                    }

                    override fun onError() {
                        recordingAskUser = false

                        if (view.isActive()) {
                            view.setButtonEnabled(false)
                        }
                    }
                })
    }

    /**
     * Does nothing when the view is inactive, so no call is created in that case.
     */
    override fun onRecordingPermissionResult(granted: Boolean) {
        if (!view.isActive()) {
            return
        }

        // The granted flag is used only when consent was actually asked; otherwise NOT_ASKED is
        // reported whatever the answer was.
        val message = when {
            recordingAskUser -> if (granted) RECORDING_PERMISSION_GRANTED else RECORDING_PERMISSION_DENIED
            else -> RECORDING_PERMISSION_NOT_ASKED
        }
        view.showError(message)

        createCall()
    }

    override fun onPhoneNumberChanged(phoneNumber: Editable) {
        val s = phoneNumber.toString()

        // Strips dashes, plus signs, parentheses and whitespace, so "(555) 123-4567" becomes
        // "5551234567".
        val phoneNumberCleared = s.replace("[-+()\\s]".toRegex(), "")
        val hasDigits = phoneNumberCleared.isNotEmpty()

        var formattedStr: String = ""
        if (hasDigits) {
            val formatter = phoneNumberUtil.getAsYouTypeFormatter(callingCode)

            // The formatter is given "+" and the calling code first so it formats a full
            // international number. For example, if it returns "+1 555-123-4567", removing "+1",
            // dashes and spaces leaves "5551234567".
            formatter.inputDigit('+')
            for (i in 0 until (callingCode?.length ?: 0)) {
                formatter.inputDigit(callingCode?.get(i) ?: return)
            }
            for (pos in 0 until phoneNumberCleared.length) {
                formattedStr = formatter.inputDigit(phoneNumberCleared[pos])
            }

            formattedStr = formattedStr.replace("\\+$callingCode".toRegex(), "").replace("[- ]".toRegex(), "")
        }

        nationalNumber = formattedStr
        // The edit text is rewritten only when the result differs from what was typed, so an
        // already clean value is not replaced again.
        if (nationalNumber != s) {
            phoneNumber.replace(0, phoneNumber.length, nationalNumber)
        }

        try {
            val parsed = phoneNumberUtil.parse(nationalNumber, countryCode)
            val isValid = phoneNumberUtil.isValidNumber(parsed)

            if (view.isActive()) {
                view.setSubmitEnabled(isValid)

                // Show validity state
                val lastLength = lastDigits?.length
                val minDigits = digitCount
                // Marks an invalid number only once the user has typed at least the example's
                // digit count and is not deleting. With digitCount 10, going from 10 to 11 invalid
                // digits shows the empty state, while going from 11 to 10 does not.
                if (!isValid
                        && lastLength != null
                        && minDigits != null
                        && phoneNumberCleared.length >= minDigits
                        && phoneNumberCleared.length >= lastLength) {
                    view.showEmptyState()
                }
            }
        } catch (e: NumberParseException) {
            // An unparseable number also shows the empty state, but the submit button keeps its
            // previous state.
            view.showEmptyState()
        }

        // Updated on every path, including parse failures, so the next call compares against the
        // latest input.
        lastDigits = phoneNumberCleared
    }

    private fun createCall() {
        if (callingCode == null || nationalNumber == null) {
            return
        }

        // Builds the dial string as "+<code> <number>", such as "+1 5551234567"; nothing happens
        // when there is no delegate.
        val phoneNumber = String.format("+%s %s", callingCode, nationalNumber)
        callCreateDelegate?.createCall(phoneNumber, callLabel, scheduledDate)
    }

    /**
     * Order of precedence: a saved number for the current country, then a saved number when no
     * country is set, then the end user's phone, then the default locale's country with US as
     * fallback.
     */
    internal fun initializeNumber() {
        if (countryCode != null && savedPhoneNumber != null && countryCode == savedPhoneNumber!!.countryCode()) {
            nationalNumber = savedPhoneNumber!!.nationalNumber()
            // callingCode is derived from the region, so "US" gives "1".
            callingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode).toString()
        }

        // No country chosen yet, take it from the saved number
        if (countryCode == null && savedPhoneNumber != null) {
            countryCode = savedPhoneNumber!!.countryCode()
            nationalNumber = savedPhoneNumber!!.nationalNumber()
            callingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode).toString()
        }

        // No saved number, use the end user's phone number if it exists
        if (nationalNumber == null || nationalNumber!!.isEmpty()) {
            if (endUserPhoneNumber != null && !endUserPhoneNumber!!.isEmpty()) {
                nationalNumber = endUserPhoneNumber
            }
        }

        if (countryCode == null || countryCode!!.isEmpty()) {
            // Initialize with default
            countryCode = Locale.getDefault().country

            // Revert to US if no default.
            if (countryCode == null || countryCode!!.isEmpty()) {
                countryCode = Locale.US.country
            }

            callingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode).toString()
        }

        if (callingCode != null && !callingCode!!.isEmpty() && view.isActive()) {
            view.showCountryPrefix("+$callingCode")
        }

        updateDigitCount()

        // Format initial value
        try {
            // Normalizes the chosen number the same way as typed input. For example, "5551234567"
            // in US is formatted as "+1 555-123-4567" and reduced back to "5551234567".
            val phoneNumber = phoneNumberUtil.parse(nationalNumber, countryCode)
            var phoneNumberText = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)

            // Remove calling code from text
            phoneNumberText = phoneNumberText.replace("\\+$callingCode".toRegex(), "")

            nationalNumber = phoneNumberText.replace("[- ]".toRegex(), "")
        } catch (ignore: NumberParseException) {
            // Keep the unformatted value if it can't be parsed
        }

        // Fill in value even if it is not a valid phone number
        val numberText = nationalNumber ?: ""

        if (view.isActive()) {
            view.showHint(numberText)
        }

        // Update submit button state
        try {
            // Parses numberText rather than nationalNumber, so a null number is parsed as an empty
            // string.
            val parsed = phoneNumberUtil.parse(numberText, countryCode)
            val isValid = phoneNumberUtil.isValidNumber(parsed)

            if (view.isActive()) {
                view.setSubmitEnabled(isValid)
            }
        } catch (ignore: NumberParseException) {
            // A lot of times it can't be parsed if not a valid number.
            // Just ignore and do not soil the ui.
        }
    }

    private fun updateDigitCount() {
        // The example number drives both the placeholder shown and digitCount.
        var phoneNumberType = PhoneNumberUtil.PhoneNumberType.MOBILE

        // Region TA uses a fixed-line example number
        if ("TA" == countryCode) {
            phoneNumberType = PhoneNumberUtil.PhoneNumberType.FIXED_LINE
        }

        val example = phoneNumberUtil.getExampleNumberForType(countryCode, phoneNumberType)
        val phoneNumber = phoneNumberUtil.format(example, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        // For a formatted example such as "+1 201-555-0123", this leaves "2015550123" and
        // digitCount becomes 10. The digit filter drops any other characters that remain, such as
        // parentheses.
        val phoneNumberText = phoneNumber.replace("\\+$callingCode".toRegex(), "").replace("[- ]".toRegex(), "")

        val digitsOnly = StringBuilder()
        for (i in 0 until phoneNumberText.length) {
            val c = phoneNumberText[i]
            if (Character.isDigit(c)) {
                digitsOnly.append(c)
            }
        }

        digitCount = digitsOnly.toString().length

        if (view.isActive()) {
            view.showPhoneNumber(phoneNumberText)
        }
    }

    companion object {
        /**
         * These three values are what showError receives to report the recording-consent outcome
         * before a call is created.
         */
        const val RECORDING_PERMISSION_DENIED = "recording_permission_denied"

        const val RECORDING_PERMISSION_GRANTED = "recording_permission_granted"

        const val RECORDING_PERMISSION_NOT_ASKED = "recording_permission_not_asked"
    }
}
