/*
 * Shows a scrolling picker of the languages the presenter supplies, sorted by their localized
 * display names, and lets the user confirm one with the next button. onCreate wires
 * LanguagePresenter with use cases from Injection and any code restored from saved state. onResume
 * asks the presenter to load languages, and it answers through showLanguages, applyLanguage and
 * returnToEntry. The picker listener and the presenter share the selected code, which
 * onSaveInstanceState writes back to the Bundle. languageCodes, languageNames and codeToName are
 * rebuilt together on each showLanguages call, and picker positions index into languageCodes.
 */
package co.lorbemex.android.clean.presentation.language

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import co.lorbemex.android.R
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.enduser.usecase.SaveUserPreferredLanguage
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.language.usecase.GetAvailableLanguages
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.clean.presentation.entry.EntryFragment
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.picker.Picker
import co.lorbemex.android.ui.picker.PickerSettings
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import java.text.Collator

class LanguageFragment : BaseFragment(), LanguageContract.View {
    private var picker: Picker? = null
    private var nextButton: FancyButton? = null

    /**
     * Code the picker currently points at; it is saved in onSaveInstanceState and restored in
     * onCreate, so a recreated fragment starts from the same choice.
     */
    private var selectedLanguageCode: String? = null

    private var presenter: LanguagePresenter? = null

    /**
     * Kept in the same sorted order the picker shows, so a picker position maps straight to a code
     * here; codeToName maps each code from the resource arrays to its display name.
     */
    private val languageCodes: MutableList<String> = mutableListOf()
    private val languageNames: MutableList<String> = mutableListOf()
    private val codeToName: MutableMap<String, String> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = context ?: return
        // The restored code becomes the presenter's initialLanguageCode, which makes it the
        // preselected entry once languages load.
        selectedLanguageCode = savedInstanceState?.getString(SELECTED_LANGUAGE_INDEX_KEY, null)
        val localRepository = LocalRepository.getInstance(context, Configuration.getInstance())
        val useCaseHandler: UseCaseHandler =
            Injection.provideUseCaseHandler()
        val getAvailableLanguages = GetAvailableLanguages(
            Injection.provideCompanyRepository(context),
            Injection.provideDeviceRepository(context)
        )
        val chooseLanguage =
            ChooseLanguage(Injection.provideLanguageChooser(context))
        val saveUserPreferredLanguage = SaveUserPreferredLanguage(
            Injection.provideEndUserRepository(context)
        )
        presenter = LanguagePresenter(
            localRepository, useCaseHandler, getAvailableLanguages,
            chooseLanguage, saveUserPreferredLanguage, this,
            selectedLanguageCode
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ujet_fragment_single_choice, container, false)
        val style: UjetStyle = ujetStyle
        UjetViewStyler.styleFragmentBackground(style, view)

        val pickerView = view.findViewById<Picker>(R.id.picker)
        pickerView.setOnClickItemPickerListener(
            object : Picker.PickerItemClickListener {
                override fun onCenterItemChanged(position: Int) {
                    // Positions past the end of languageCodes are ignored rather than indexed.
                    if (position < languageCodes.size) {
                        selectedLanguageCode = languageCodes[position]
                        presenter?.setCurrentLanguageCode(languageCodes[position])
                    }
                }

                // Reverse lookup by a linear scan over codeToName: returns the first code whose
                // name equals languageName, or null when none matches.
                override fun getLanguageCode(languageName: String?): String? {
                    for ((key, value) in codeToName) {
                        if (value == languageName) {
                            return key
                        }
                    }

                    return null
                }

                // Finds the code by index, not position, then moves focus to the next button so
                // the user can confirm with the keyboard.
                override fun onItemClickPicker(position: Int, index: Int, valueResult: String) {
                    selectedLanguageCode = languageCodes.getOrNull(index)
                    presenter?.setCurrentLanguageCode(languageCodes.getOrNull(index)!!)

                    nextButton?.requestFocus()
                }
            }
        )
        picker = pickerView

        val titleView = view.findViewById<TextView>(R.id.title_view)
        UjetViewStyler.overrideTypeface(ujetStyle, titleView)
        UjetViewStyler.stylePrimaryText(ujetStyle, titleView)
        titleView.text = getString(R.string.ujet_language_title)

        val descriptionView = view.findViewById<TextView>(R.id.description)
        UjetViewStyler.overrideTypeface(ujetStyle, descriptionView)
        UjetViewStyler.styleSecondaryText(ujetStyle, descriptionView)
        descriptionView.setText(R.string.ujet_language_description)

        val nextButton: FancyButton? = view.findViewById(R.id.next_button)
        this.nextButton = nextButton
        nextButton?.run {
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)
            setOnClickListener { onNextClicked(this) }
        }

        pickerView.setNestedScrollable(true)

        pickerView.registerGlobalLayoutListener(
            view.findViewById<RelativeLayout>(R.id.main_container), titleView, descriptionView, nextButton,
            pickerView, Degrees.isLandscape(Degrees.getOrientation(context))
        )
        return view
    }

    /**
     * Sets up keyboard accessibility for the layout once the view is laid out
     */
    fun postKeyboardAccessibilitySetup() {
        view?.post {
            setupKeyboardAccessibility(this)
        }
    }

    /**
     * Finishes the activity and starts it again with its own intent, then clears the back stack
     * down to a new EntryFragment; SelectClickedCallback calls applyLanguage just before this, so
     * the new activity is created after the locale is applied.
     */
    override fun returnToEntry() {
        activity?.run {
            val intent = intent
            finish()
            this@LanguageFragment.startActivity(intent)
            FragmentHelper.replaceFragmentClearingBackStack(
                this@LanguageFragment, EntryFragment(),
                "EntryFragment"
            )
        }
    }

    /**
     * A null list leaves the picker untouched. The selected code is looked up after sorting, and a
     * missing code falls back to the first item: codes [en, es] with selectedCode fr give indexOf
     * -1, so index 0 is used.
     */
    override fun showLanguages(languageCodes: List<String>?, selectedCode: String?) {
        populateLanguages(languageCodes ?: return)
        var selectedIndex = this.languageCodes.indexOf(selectedCode)
        if (selectedIndex == -1) {
            selectedIndex = 0
        }
        val pickerSettings = PickerSettings.Builder()
            .withItems(languageNames, selectedIndex)
            .withBackgroundColor(ujetStyle.pickerBackgroundColor)
            .build()
        picker?.setSettings(pickerSettings, nextButton)

        picker?.run {
            UjetViewStyler.stylePickerView(ujetStyle, this)
        }
    }

    /**
     * Only a UjetBaseActivity host can apply the locale; any other host, or no attached activity,
     * makes this do nothing.
     */
    override fun applyLanguage(languageCode: String) {
        activity?. let {
            if (it is UjetBaseActivity) {
                it.applyLocale(languageCode)
            }
        }
    }

    /**
     * Releases the picker and drops both view references; calls made through ?. on picker or
     * nextButton then do nothing until onCreateView runs again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        picker?.clearResources()
        picker = null
        nextButton = null
    }

    /**
     * Languages are reloaded on every resume, and the accessibility setup is posted so it runs
     * after the next layout pass.
     */
    override fun onResume() {
        super.onResume()
        presenter?.loadLanguages()
        postKeyboardAccessibilitySetup()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(SELECTED_LANGUAGE_INDEX_KEY, selectedLanguageCode)
        super.onSaveInstanceState(outState)
    }

    /**
     * Builds codeToName from two parallel string arrays, mapping a code with no matching name
     * entry to itself. Codes are then sorted by display name with a Collator for the current
     * locale, and languageNames is filled in that order; for example, codes [es, de] named Español
     * and Deutsch sort to [de, es]. Codes not in the resource arrays stay in languageCodes but add
     * no name. With no activity, nothing is sorted and languageNames stays empty.
     */
    private fun populateLanguages(codes: List<String>) {
        languageNames.clear()
        languageCodes.clear()
        languageCodes.addAll(codes)

        val codeResource = resources.getStringArray(R.array.ujet_language_codes)
        val nameResources = resources.getStringArray(R.array.ujet_language_names)
        codeToName.clear()
        for (i in codeResource.indices) {
            val code = codeResource[i]
            val name = if (nameResources.size > i)  nameResources[i] else code
            codeToName[code] = name
        }

        activity?.let { context ->
            val currentLocale = LocaleUtil.getCurrentLocale(context)
            val collator = Collator.getInstance(currentLocale)

            languageCodes.sortWith { code1: String, code2: String ->
                collator.compare(codeToName[code1], codeToName[code2])
            }
            for (code in languageCodes) {
                codeToName[code]?.let {
                    languageNames.add(it)
                }
            }
        }
    }

    // User confirmed the selected language, save it as the preferred one
    private fun onNextClicked(view: View) {
        presenter?.onSelectClicked()
    }

    companion object {

        /**
         * Bundle key under which selectedLanguageCode is saved and restored.
         */
        @VisibleForTesting
        const val SELECTED_LANGUAGE_INDEX_KEY = "SELECTED_LANGUAGE_INDEX_KEY"

        /**
         * Routes the back button's keyboard actions: one handler moves focus to the picker and
         * another triggers back navigation, while the remaining slots are left null.
         */
        private fun setupKeyboardAccessibility(fragment: LanguageFragment) {
            AccessibilityUtil.setupKeyboardAccessibility(
                fragment.backButton,
                null, null,
                { focusPicker(fragment, it) },
                null,
                { onBackClicked(fragment, it) },
                null, null
            )
        }

        /**
         * Always returns true after asking the picker to take focus.
         */
        private fun focusPicker(fragment: LanguageFragment, view: View) = true.also {
            fragment.picker?.requestFocus()
        }

        /**
         * Sets AccessibilityUtil.isBackButtonClicked before dispatching the back press, so the
         * flag is already set when back handling runs.
         */
        private fun onBackClicked(fragment: LanguageFragment, view: View) = true.also {
            AccessibilityUtil.isBackButtonClicked = true
            fragment.activity?.onBackPressedDispatcher?.onBackPressed()
        }

    }
}
