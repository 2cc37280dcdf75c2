/*
 * Entry screen fragment that shows company branding and a Next button, builds its EntryPresenter
 * in onCreate, and asks it to refresh on every resume. The presenter calls back into the view
 * methods here to toggle loading, set the company name, enable the language menu and apply a
 * language. applyLanguage maps the code to a display name, which configureLanguageMenuItem puts on
 * the toolbar item when the options menu is rebuilt. Navigation replaces this fragment with the
 * web page, menu or language fragment, and a task posted after each resume wires keyboard focus
 * between the language item, Next and back buttons.
 */
package co.lorbemex.android.clean.presentation.entry

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import co.lorbemex.android.R
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.clean.presentation.language.LanguageFragment
import co.lorbemex.android.clean.presentation.menu.MenuFragment
import co.lorbemex.android.clean.presentation.webpage.WebPageFragment
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil
import co.lorbemex.android.ui.util.StyleUtil

internal class EntryFragment : BaseFragment(), EntryContract.View {
    private var presenter: EntryPresenter? = null
    private var companyNameView: TextView? = null
    private var nextButton: FancyButton? = null
    /**
     * Display name for the current language code, set by applyLanguage. It is used as the toolbar
     * item title and to find that item for accessibility focus on resume.
     */
    private var languageName: String? = null
    /**
     * Read only when the options menu is rebuilt, which is why setLanguageMenuEnabled invalidates
     * the menu after changing it.
     */
    private var languageMenuEnabled: Boolean = false

    override val chooseLanguage: ChooseLanguage?
        get() {
            val activity = activity
            // Each read of this property resets the activity to its original locale whenever the
            // fragment is added to a UjetBaseActivity, even if the caller only checks it for null.
            return if (activity != null && isAdded && activity is UjetBaseActivity) {
                // Restore the activity's original locale before choosing the language
                LocaleUtil.setLocale(
                    activity,
                    activity.originLocale
                )
                ChooseLanguage(Injection.provideLanguageChooser(activity))
            } else {
                null
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = activity
        // Without an activity, no presenter is created; presenter stays null and every presenter?.
        // call in this fragment does nothing.
        if (activity == null) {
            finish()
            return
        }

        // Keeps this instance, and with it the presenter's company and initialized flag, across
        // configuration changes such as rotation.
        retainInstance = true

        // The presenter gets its own ChooseLanguage, used for language refreshes after the first
        // load and whenever the view's getter returns null.
        presenter = EntryPresenter(
            ujetContext, LocalRepository.getInstance(activity, Configuration.getInstance()),
            this,
            Injection.provideUseCaseHandler(),
            GetCompany(Injection.provideCompanyRepository(activity)),
            ChooseLanguage(Injection.provideLanguageChooser(activity)),
            GetAudibleMessages(
                Injection.provideAudibleMessageRepository(activity),
                Injection.provideLanguageChooser(activity)
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ujet_fragment_entry, container, false)

        view.findViewById<LinearLayout>(R.id.entry_layout).setBackgroundColor(
            ujetStyle.primaryBackgroundColor
        )

        val companyNameBackground = view.findViewById<FrameLayout>(R.id.company_name_background)
        companyNameView = companyNameBackground.findViewById(R.id.company_name)
        val companyLogo = view.findViewById<ImageView>(R.id.company_logo)
        // A configured logo replaces the text name. The name background is set INVISIBLE rather
        // than GONE, so it still occupies its layout space.
        if (ujetStyle.companyLogo != null) {
            companyNameBackground.visibility = View.INVISIBLE
            companyLogo.visibility = View.VISIBLE
            companyLogo.setImageDrawable(ujetStyle.companyLogo)
        } else {
            companyNameBackground.visibility = View.VISIBLE
            companyNameBackground.setBackgroundColor(ujetStyle.colorPrimary)
            companyNameView?.let { UjetViewStyler.overrideTypeface(ujetStyle, it) }
            companyLogo.visibility = View.INVISIBLE
        }

        setGreetingNavigationTitle()

        val customerSupportText = view.findViewById<TextView>(R.id.customer_support)
        UjetViewStyler.overrideTypeface(ujetStyle, customerSupportText)
        UjetViewStyler.stylePrimaryText(ujetStyle, customerSupportText)
        val runsOnUjet = view.findViewById<TextView>(R.id.runs_on_ujet)
        UjetViewStyler.overrideTypeface(ujetStyle, runsOnUjet)
        runsOnUjet.setTextColor(ujetStyle.colorPrimary)

        setupNextButton(view)
        val orientation =
            Degrees.getOrientation(context)
        // In landscape the company name container is shortened to 130 dp and loses its top margin.
        // Reassigning layoutParams makes the view apply the change.
        if (Degrees.isLandscape(orientation)) {
            view.findViewById<FrameLayout>(R.id.company_name_container).apply {
                (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    height = DesignUtil.dpToPx(context, 130).toInt()
                    topMargin = 0
                }.also {
                    layoutParams = it
                }
            }
        }

        // Runs on every view creation, including the rebuild that applyLanguage triggers with
        // detach and attach.
        inflateMenu()
        return view
    }

    private fun setupNextButton(view: View) {
        var nextButton = view.findViewById<FancyButton>(R.id.next_button)?.apply {
            UjetViewStyler.stylePrimaryButton(ujetStyle, this)
            setOnClickListener(
                object : View.OnClickListener {
                    // Opens the FAQ web page only when the company has a usable FAQ setting and no
                    // IVR phone number is set. Otherwise, including before the company has loaded
                    // (company null), the menu is shown.
                    override fun onClick(v: View) {
                        // Copying the var into a local lets the null check hold for the rest of
                        // the click handler.
                        val presenter = presenter // snapshot
                        if (presenter != null && presenter.view.isActive) {
                            val company = presenter.company
                            if (company != null && company.faqSetting != null && company.faqSetting!!.isUsable && TextUtils.isEmpty(
                                    presenter.ujetContext.ivrPhoneNumber
                                )
                            ) {
                                presenter.view.showWebPage()
                            } else {
                                presenter.view.showMenu()
                            }
                        }
                    }
                }
            )
        }
        this.nextButton = nextButton
    }

    /**
     * Disables Next while the company loads; hideLoading re-enables it, hides the indicator and
     * resets the label.
     */
    override fun showLoading() {
        nextButton?.isEnabled = false
        nextButton?.setIndicatorVisible(true)
    }

    override fun hideLoading() {
        nextButton?.isEnabled = true
        nextButton?.setIndicatorVisible(false)
        nextButton?.text = getString(R.string.ujet_common_next)
    }

    override fun setCompanyName(companyName: String) {
        companyNameView?.text = companyName
    }

    override fun showWebPage() {
        FragmentHelper.replaceFragment(this@EntryFragment, WebPageFragment(), WebPageFragment.buildTag())
    }

    override fun showServerError() {
        val activity = activity ?: return
        Toast.makeText(activity, activity.getString(R.string.ujet_error_server), Toast.LENGTH_LONG).show()
    }

    /**
     * Opens the root menu; id 0 goes into both the "menu_id" argument and the fragment tag.
     */
    override fun showMenu() {
        val menuFragment = MenuFragment()
        val args = Bundle()
        args.putInt("menu_id", 0)
        menuFragment.arguments = args
        FragmentHelper.replaceFragment(
            this@EntryFragment,
            menuFragment,
            MenuFragment.buildTag(0)
        )
    }

    override fun showLanguageScreen() {
        FragmentHelper.replaceFragment(
            this@EntryFragment, LanguageFragment(),
            "LanguageFragment"
        )
    }

    /**
     * The isAdded guard makes calls after detach do nothing.
     */
    override fun finish() {
        if (isAdded) {
            activity?.finish()
        }
    }

    /**
     * Dropping the view references stops the retained fragment from holding views that have been
     * destroyed; onDetach clears them again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        companyNameView = null
        nextButton = null
    }

    override fun onDetach() {
        super.onDetach()
        companyNameView = null
        nextButton = null
    }

    override fun onResume() {
        super.onResume()
        // The first refresh fetches the company; later ones re-run the language choice and
        // redisplay company data.
        presenter?.refresh()
        setGreetingNavigationTitle()
        postAccessibilitySetup()
        // When the back-button flag is set, accessibility focus moves to the toolbar view whose
        // text matches the current language name. With no match, focus is left unchanged.
        if (AccessibilityUtil.isBackButtonClicked) {
            activity?.let { activity ->
                val toolbar: View = activity.findViewById<View>(R.id.toolbar)
                val list: java.util.ArrayList<View?> =
                    java.util.ArrayList<View?>()
                toolbar.findViewsWithText(
                    list,
                    languageName,
                    View.FIND_VIEWS_WITH_TEXT
                )
                if (list.isNotEmpty()) {
                    list[0]?.also {
                        (activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).let { accessibilityService ->
                            AccessibilityUtil.setupInitialFocus(accessibilityService, it)
                        }
                    }
                }
            }
        }
    }

    private fun postAccessibilitySetup() {
        // Posted so that it runs after the current main-thread work, when the toolbar menu item
        // view may exist; if getMenuItemView returns null, that item is skipped.
        view?.post {
            setupAccessibility(this)
        }
    }

    private fun inflateMenu() {
        // The first callback styles the language item each time the menu is built; the second
        // handles item clicks by id.
        registerNavigationBarMenu(
            R.menu.ujet_menu_entry,
            { item -> configureLanguageMenuItem(this, item) },
            { itm -> onMenuItemSelected(this, itm) }
        )
    }

    override fun setLanguageMenuEnabled(enabled: Boolean) {
        languageMenuEnabled = enabled
        // Rebuilding the menu re-runs configureLanguageMenuItem, which reads the new flag.
        activity?.invalidateOptionsMenu()
    }

    override fun applyLanguage(languageCode: String) {
        // Finding language name using language code
        val languageCodes = resources.getStringArray(R.array.ujet_language_codes)
        val languageNames = resources.getStringArray(R.array.ujet_language_names)

        // Linear scan over two parallel arrays: a code at index i takes the name at index i. If
        // the code is absent, languageName keeps its previous value; with duplicates, the last
        // match wins.
        for (i in 0 until languageCodes.size) {
            if (languageCodes[i] == languageCode) {
                languageName = languageNames[i]
            }
        }

        // Updating language menu item title
        activity?.invalidateOptionsMenu()

        // The locale changes only when the host is a UjetBaseActivity. When applyLocale returns
        // true, the detach and attach rebuild this fragment's view so its strings reload, running
        // onCreateView again.
        val baseActivity = activity as? UjetBaseActivity ?: return
        if (baseActivity.applyLocale(languageCode)) {
            parentFragmentManager.beginTransaction().detach(this).attach(this).commit()
        }
    }

    companion object {
        /**
         * Wires keyboard navigation through positional callbacks of setupKeyboardAccessibility.
         * From the language item, one key moves focus to Next and another opens the language
         * screen. Next can move to the back button, and the back button can move to Next. Every
         * handler returns true, and null slots get no handler.
         */
        private fun setupAccessibility(entryFragment: EntryFragment) {
            val activity = entryFragment.activity
            if (activity != null) {
                val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
                if (toolbar != null) {
                    val view =
                        BaseFragment.getMenuItemView(
                            toolbar,
                            R.id.ujet_menu_item_entry_language
                        )
                    if (view != null) {
                        view.isFocusable = true
                        view.isFocusableInTouchMode = true
                        AccessibilityUtil.setupKeyboardAccessibility(
                            view,
                            null,
                            null,
                            { v ->
                                entryFragment.nextButton?.requestFocus()
                                true
                            },
                            null,
                            { v ->
                                entryFragment.presenter?.let { presenter ->
                                    if (presenter.view.isActive) {
                                        presenter.view.showLanguageScreen()
                                    }
                                }
                                true
                            },
                            null,
                            null
                        )
                    }

                    AccessibilityUtil.setupKeyboardAccessibility(
                        entryFragment.nextButton,
                        null, null, null, { v ->
                            entryFragment.backButton?.requestFocus()
                            true
                        },
                        null,
                        null,
                        null
                    )

                    AccessibilityUtil.setupKeyboardAccessibility(
                        entryFragment.backButton,
                        { v ->
                            entryFragment.nextButton?.requestFocus()
                            true
                        },
                        null,
                        null, null,
                        null,
                        null,
                        null
                    )
                }
            }
        }

        private fun configureLanguageMenuItem(entryFragment: EntryFragment, item: MenuItem) {
            item.title = entryFragment.languageName

            // Stays disabled until the presenter reports more than one enabled language.
            item.isEnabled = entryFragment.languageMenuEnabled

            val typeFace =
                entryFragment.context?.let {
                    UjetStyle.getInstance(
                        it,
                        EntryPointFactory.provideEntryPoint(
                            co.lorbemex.android.modulemanager.entrypoints.configuration.Configuration::class.java
                        )
                    ).typeFace
                }
            // The custom typeface is applied as a span over the whole title. It is skipped when no
            // context or typeface is available, or when the title is empty, for example before
            // applyLanguage has set languageName.
            if (typeFace != null && !item.title.isNullOrEmpty()) {
                val title: CharSequence? = item.title
                val s = SpannableString(title)
                s.setSpan(StyleUtil.CustomTypefaceSpan(typeFace), 0, s.length, 0)
                item.title = s
            }
            // The toolbar title mirrors the language item only while the menu is enabled and the
            // language name is known.
            if (entryFragment.languageMenuEnabled && item.title != null) {
                entryFragment.applyMenuItemHeadingOnMainThread(item.title.toString())
            }
        }

        /**
         * Returns true only for the language item, so other ids fall through to default menu
         * handling.
         */
        private fun onMenuItemSelected(entryFragment: EntryFragment, itemId: Int): Boolean {
            when (itemId) {
                R.id.ujet_menu_item_entry_language -> {
                    entryFragment.presenter?.let { presenter ->
                        if (presenter.view.isActive) {
                            presenter.view.showLanguageScreen()
                        }
                    }
                    return true
                }
            }
            return false
        }
    }
}
