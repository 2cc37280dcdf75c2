/*
 * Shows one level of a menu as a picker and hands the chosen entry to the presenter when Next is
 * pressed. onCreate reads a menu id and two flags from the arguments, restores the menu array and
 * picker position from saved state, and builds a ChannelRouter and a MenuPresenter, with the
 * presenter set as the router's delegate. The presenter calls back through the MenuContract.View
 * methods to fill the picker, toggle the Next button, open other screens or close the activity.
 * Picker events write into presenter.pendingIndex, and onNextClick reads it. onResume resumes the
 * router and reloads cached data, onPause unregisters the router's receiver, and onDestroy
 * destroys the router.
 */
package co.lorbemex.android.clean.presentation.menu

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import co.lorbemex.android.R
import co.lorbemex.android.activity.UjetActivity
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.channel.ChannelFragment
import co.lorbemex.android.app.channel.ChannelRouter
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.error.AlertDialogFragment
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetMenu
import co.lorbemex.android.clean.domain.menu.usecase.GetMenuPath
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenu
import co.lorbemex.android.clean.domain.menu.usecase.SaveSelectedMenu
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.presentation.webpage.WebPageFragment
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.picker.Picker
import co.lorbemex.android.ui.picker.PickerSettings
import co.lorbemex.android.ui.style.UjetViewStyler
import java.util.Locale

internal class MenuFragment : BaseFragment(), MenuContract.View {

    companion object {

        /**
         * Builds the tag used when replacing this fragment with another menu level. The id is
         * formatted with Locale.ENGLISH so that %d gives plain ASCII digits whatever the device
         * locale; for example, menu 12 gives MenuFragment_12.
         */
        fun buildTag(menuId: Int): String {
            return "MenuFragment_" + java.lang.String.format(Locale.ENGLISH, "%d", menuId)
        }
    }

    /**
     * Copied from the arguments in onCreate and passed to the presenter. Both are false when the
     * argument or its key is missing.
     */
    private var faqStatus: Boolean = false
    private var fetchAudibleMessages: Boolean = false
    /**
     * Stays null until onCreate builds it. Every use goes through ?., so picker events and
     * lifecycle callbacks that come earlier do nothing.
     */
    private var presenter: MenuPresenter? = null

    /**
     * Found in setupToolbarExit. setSendButtonEnabled moves focus to Next only while this view is
     * non-null and unfocused.
     */
    private var exitMenuItem: ActionMenuItemView? = null
    /**
     * These views are set in onCreateView and set back to null in onDestroyView.
     */
    private var pickerView: Picker? = null
    private var nextButton: FancyButton? = null
    private var stateView: TextView? = null
    /**
     * Holds the last array passed to showMenus, or the restored one. It is saved under UJET_MENU
     * so that a recreated presenter starts with it.
     */
    private var menus = emptyArray<Menu>()

    /**
     * Holds the picker row that was last centered. It is saved and restored along with the menus.
     */
    private var selectedPosition : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = activity
        // Nothing can be built without a host activity. finish() also acts only through
        // activity?., so here the fragment simply stops, and presenter stays null.
        if (activity == null) {
            finish()
            return
        }

        // Menu id 0 is used when there are no arguments or no menu_id key.
        var menuId = 0

        val arguments = arguments
        if (arguments != null) {
            menuId = arguments.getInt("menu_id", 0)
            faqStatus = arguments.getBoolean("faq_status", false)
            fetchAudibleMessages = arguments.getBoolean("fetch_audible_messages", false)
        }

        // The router is built before the presenter because the presenter takes it as a constructor
        // argument. setDelegate at the end of onCreate then links the router back to the
        // presenter.
        val channelRouter = ChannelRouter(this,
                activity,
                Configuration.getInstance(),
                ujetContext,
                LocalRepository.getInstance(activity, Configuration.getInstance()),
                Injection.provideUploadRepository(activity),
                GetCompany(Injection.provideCompanyRepository(activity)),
                apiManager,
                Injection.provideUseCaseHandler(),
                GetMenus(Injection.provideMenuRepository(activity), Injection.provideLanguageChooser(activity)),
                GetMenuPath(Injection.provideMenuRepository(activity), Injection.provideLanguageChooser(activity)),
                GetSelectedMenu(Injection.provideMenuRepository(activity), Injection.provideLanguageChooser(activity)),
                ChooseLanguage(Injection.provideLanguageChooser(activity)),
                Injection.provideDeflectedEventManager(activity)
        )

        // On a first creation the bundle is null, which gives an empty array and position 0. A
        // missing key or a failed cast also falls back to these values.
        menus = (savedInstanceState?.getParcelableArray("UJET_MENU") as? Array<Menu>) ?: arrayOf()
        selectedPosition = (savedInstanceState?.getInt("ujet_picker_selected_position")) ?: 0

        val presenter = MenuPresenter(
                Configuration.getInstance(),
                ujetContext,
                LocalRepository.getInstance(activity, Configuration.getInstance()),
                this,
                menuId,
                faqStatus,
                fetchAudibleMessages,
                Injection.provideUseCaseHandler(),
                GetCompany(Injection.provideCompanyRepository(activity)),
                GetMenu(Injection.provideMenuRepository(activity),
                        Injection.provideLanguageChooser(activity)),
                GetMenus(Injection.provideMenuRepository(activity),
                        Injection.provideLanguageChooser(activity)),
                GetSelectedMenu(Injection.provideMenuRepository(activity),
                        Injection.provideLanguageChooser(activity)),
                SaveSelectedMenu(Injection.provideMenuRepository(activity)),
                GetAudibleMessages(Injection.provideAudibleMessageRepository(activity),
                        Injection.provideLanguageChooser(activity)),
                Injection.provideDeflectedEventManager(activity),
                channelRouter,
                menus,
                selectedPosition
        )
        this.presenter = presenter

        channelRouter.setDelegate(presenter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.ujet_fragment_single_choice, container, false)

        UjetViewStyler.styleFragmentBackground(ujetStyle, view)

        pickerView = view.findViewById(R.id.picker)
        // Both callbacks write into the presenter's pendingIndex: scrolling writes the centered
        // position and clicking writes the item's index. Only scrolling updates selectedPosition,
        // so only that position is saved across recreation.
        pickerView?.setOnClickItemPickerListener(object : Picker.PickerItemClickListener {
            override fun onCenterItemChanged(position: Int) {
                selectedPosition = position
                presenter?.pendingIndex = position
            }

            override fun onItemClickPicker(position: Int, index: Int, valueResult: String) {
                presenter?.pendingIndex = index
                nextButton?.requestFocus()
            }

            // Returning null gives the picker no language code for this list.
            override fun getLanguageCode(languageCode: String?): String? {
                return null
            }
        })

        // The title and description views are optional in the layout, so each one is styled only
        // when it is found.
        val titleTextView = view.findViewById<TextView>(R.id.title_view)
        if (titleTextView != null) {
            UjetViewStyler.overrideTypeface(ujetStyle, titleTextView)
            UjetViewStyler.stylePrimaryText(ujetStyle, titleTextView)
            titleTextView.text = getString(R.string.ujet_menu_title)
        }

        val descriptionTextView = view.findViewById<TextView>(R.id.description)
        if (descriptionTextView != null) {
            UjetViewStyler.overrideTypeface(ujetStyle, descriptionTextView)
            UjetViewStyler.styleSecondaryText(ujetStyle, descriptionTextView)
            descriptionTextView.text = getString(R.string.ujet_menu_description)
        }

        // nextButton is a mutable property, so !! is used after the null check. Clicks are routed
        // to onNextClick.
        nextButton = view.findViewById(R.id.next_button)
        if (nextButton != null) {
            nextButton!!.text = getString(R.string.ujet_common_next)
            UjetViewStyler.stylePrimaryButton(ujetStyle, nextButton!!)
            nextButton!!.setOnClickListener { onNextClick(it) }
        }

        stateView = view.findViewById(R.id.state)
        if (stateView != null) {
            UjetViewStyler.styleSecondaryText(ujetStyle, stateView!!)
            UjetViewStyler.overrideTypeface(ujetStyle, stateView!!)
        }

        pickerView?.setNestedScrollable(true)
        // The listener receives the layout's main container, the text views, the button, the
        // picker and a landscape flag read from the current orientation.
        pickerView?.registerGlobalLayoutListener(
                view.findViewById(R.id.main_container),
                titleTextView,
                descriptionTextView,
                nextButton,
                pickerView,
                Degrees.isLandscape(Degrees.getOrientation(context))
        )

        // Inflates the exit menu into the navigation bar. An item selection passes the item's
        // title to applyMenuItemHeadingOnMainThread, and a toolbar selection goes to
        // onToolbarItemSelected.
        registerNavigationBarMenu(R.menu.ujet_menu_exit,
                this::onMenuItemSelected,
                this::onToolbarItemSelected)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // The router is destroyed only here, while its receiver is dropped in every onPause, so
        // destroy always follows an unregister.
        presenter?.channelRouter?.destroy()
    }

    override fun onPause() {
        super.onPause()
        // The receiver is dropped while paused; onResume registers it again.
        presenter?.channelRouter?.unregisterReceiver()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, and pairs with unregisterReceiver in onPause.
        // Cached data is reloaded and the accessibility hooks are set up again each time.
        presenter?.channelRouter?.resume()
        presenter?.loadCachedData()
        setupAccessibility()
    }

    override fun showEmptyState() {
        // Pops the top back-stack entry synchronously instead of showing any empty view.
        parentFragmentManager.popBackStackImmediate()
    }

    override fun showMenuItems() {
        // Disables Next and shows its indicator. The picker is hidden with INVISIBLE, which keeps
        // its layout space, and the loading text is shown in its place.
        nextButton?.isEnabled = false
        nextButton?.setIndicatorVisible(true)

        pickerView?.visibility = View.INVISIBLE
        stateView?.setText(R.string.ujet_common_loading)
        stateView?.visibility = View.VISIBLE
    }

    override fun showErrorMessage(error: String?) {
        setTitle(error)
    }

    override fun showLoading() {
        // Restarts the host by finishing it and starting its own intent again. Nothing happens if
        // the activity or its intent is null.
        val activity = activity ?: return
        val intent = activity.intent
        if (intent != null) {
            this.activity?.finish()
            startActivity(intent)
        }
    }

    override fun showNetworkError() {
        // Adds a WebPageFragment with faq_type set to true on top of this fragment. The back-stack
        // entry is named with this fragment's tag, so Back returns here. It is skipped when the
        // fragment is not added or has no fragment manager.
        val fragment = WebPageFragment()
        val arguments = Bundle()
        arguments.putBoolean("faq_type", true)
        fragment.arguments = arguments
        val tag = WebPageFragment.buildTag()
        val fragmentManager = fragmentManager
        if (isAdded && fragmentManager != null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment, tag)
                    .addToBackStack(this.tag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit()
        }
    }

    override fun showOfflineMessage() {
        // Replaces this fragment with a ChannelFragment whose fetch_menu_details argument is
        // false.
        val fragment = ChannelFragment()
        val arguments = Bundle()
        arguments.putBoolean("fetch_menu_details", false)
        fragment.arguments = arguments
        FragmentHelper.replaceFragment(this, fragment, "ChannelFragment")
    }

    override fun setSendButtonEnabled(enabled: Boolean) {
        nextButton?.isEnabled = enabled
        nextButton?.setIndicatorVisible(!enabled)

        // Focus moves to Next only when the button is enabled and both the exit item and the back
        // button exist and are unfocused. If either view is null, focus is left where it is.
        if (enabled &&
            exitMenuItem != null && exitMenuItem?.isFocused != true &&
            backButton != null && backButton?.isFocused != true) {
            nextButton?.requestFocus()
        }
    }

    override fun isWithinSizeLimit(limit: Double): Boolean {
        // Returns true unless the host is a UjetActivity with a non-null voipAvailability, in
        // which case shouldSkipTest(limit) decides.
        val activity = activity ?: return true
        if (activity is UjetActivity) {
            val availability = activity.voipAvailability

            if (availability != null) {
                return availability.shouldSkipTest(limit)
            }
        }
        return true
    }

    override fun showHome() {
        // After state is saved, showing the dialog would commit a transaction too late, so an
        // inactive fragment skips it. The tag lookup keeps a second dialog from stacking on the
        // first.
        if (!isActive) return

        val fragmentManager = parentFragmentManager
        val alert = fragmentManager.findFragmentByTag("AlertDialogFragment")
        if (alert == null) {
            // Request key (this fragment's tag, which the channel router listens to) and code 1000
            // are what openScreen matches to finish the presenter.
            AlertDialogFragment.newInstance(
                    tag ?: "MenuFragment", 1000, getString(R.string.ujet_menu_disabled), true)
                    .show(fragmentManager, "AlertDialogFragment")
        }
    }

    override fun showMenus(menus: Array<Menu>, startAt: Int) {
        ujetContext.menuShown = true
        this.menus = menus
        // Produces one display string per menu in array order, so picker row i corresponds to
        // menus[i].
        val menuItems = ArrayList<MenuListItem>(menus.size)

        for (menu in menus) {
            menuItems.add(MenuListItem(menu.name))
        }

        val items = ArrayList<String>()
        for (input in menuItems) {
            items.add(input.name)
        }

        // startAt is the row the picker starts on. setSettings also receives nextButton.
        val pickerSettings = PickerSettings.Builder()
                .withBackgroundColor(ujetStyle.pickerBackgroundColor)
                .withItems(items, startAt)
                .build()

        val picker = pickerView
        if (picker != null) {
            picker.setSettings(pickerSettings, nextButton)
            UjetViewStyler.stylePickerView(ujetStyle, picker)
            picker.visibility = View.VISIBLE
        }
        // Reverses showMenuItems: the picker becomes visible and the loading text is hidden.
        stateView?.visibility = View.INVISIBLE
    }

    override fun hideLoadingIndicator() {
        nextButton?.setIndicatorVisible(false)
        stateView?.visibility = View.INVISIBLE
    }

    override fun showProgressBar() {
        val activity = activity ?: return
        Toast.makeText(activity, R.string.ujet_menu_updated_alert, Toast.LENGTH_LONG).show()
    }

    override fun showTitleResource(menuId: Int) {
        // Opens another menu level by replacing this fragment under buildTag(menuId). The new
        // fragment gets no faq_status or fetch_audible_messages arguments, so both read as false.
        val fragment = MenuFragment()
        val arguments = Bundle()
        arguments.putInt("menu_id", menuId)
        fragment.arguments = arguments
        FragmentHelper.replaceFragment(this, fragment, buildTag(menuId))
    }

    override fun openScreen(requestKey: String, result: Bundle?) {
        // A null bundle or any other request key is ignored. A missing result_code reads as 0,
        // which equals Activity.RESULT_CANCELED, so request code 1000 with no result code also
        // finishes the activity.
        result ?: return
        when (requestKey) {
            tag -> {
                val requestCode = result.getInt("request_code")
                val resultCode = result.getInt("result_code")

                if (requestCode == 1000 && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)) {
                    finish()
                }
            }
        }
    }

    override fun hideKeyboard() {
        val errorMessage = getString(R.string.ujet_error_server)
        // Shows the server-error text as a long toast, but only while the fragment is added and
        // its state is not yet saved.
        if (isActive) {
            val activity = activity ?: return
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
        }
    }

    override fun isActive(): Boolean {
        // Active means attached and not yet past onSaveInstanceState. finish, showHome and
        // hideKeyboard all check it.
        return isAdded && !isStateSaved
    }

    override fun finish() {
        if (isActive) {
            // Closes the whole host activity, not just this fragment.
            activity?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Releases the picker's resources and drops the view references, so that a fragment kept
        // alive without a view, for example on the back stack, does not hold the old hierarchy.
        pickerView?.clearResources()
        pickerView = null

        nextButton = null
        stateView = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Mirrors the restore in onCreate, using the same keys.
        outState.putParcelableArray("UJET_MENU", menus)
        outState.putInt("ujet_picker_selected_position", selectedPosition)
    }

    private fun onToolbarItemSelected(itemId: Int): Boolean {
        // Consumes only the exit id. Any other id returns false and is passed on.
        if (itemId == R.id.ujet_menu_item_exit) {
            finish()
            return true
        }
        return false
    }

    private fun onMenuItemSelected(item: MenuItem) {
        applyMenuItemHeadingOnMainThread(item.title.toString())
    }

    private fun setupToolbarExit() {
        val activity = this.activity ?: return
        // The toolbar belongs to the activity, so it is looked up there. If the activity or the
        // toolbar is missing, exitMenuItem keeps its previous value.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar) ?: return
        exitMenuItem = getMenuItemView(toolbar, R.id.ujet_menu_item_exit)
        // Tab on the exit item moves focus to the picker, and Enter finishes the activity.
        AccessibilityUtil.setupKeyboardAccessibility(exitMenuItem,
                tabAction = this::onExitFocusRequest,
                enterAction = this::onExitClick)
    }

    fun setupAccessibility() {
        // The toolbar lookup is posted to the view's queue, so it runs later on the main thread
        // instead of inside onResume. If there is no view, nothing is posted.
        view?.post {
            setupToolbarExit()
        }

        // Pressing Down on the back button moves focus into the picker.
        AccessibilityUtil.setupKeyboardAccessibility(backButton, downAction = this::onPickerFocusRequest)
    }

    private fun onPickerFocusRequest(node: View): Boolean {
        pickerView?.requestFocus()
        return true
    }

    /**
     * Returning true marks the key as handled, so no default focus search follows.
     */
    private fun onExitFocusRequest(node: View): Boolean {
        pickerView?.requestFocus()
        return true
    }

    private fun onExitClick(view: View): Boolean {
        finish()
        return true
    }

    private fun onNextClick(view: View) {
        // The choice comes from the presenter's pendingIndex and currentMenus, not from this
        // fragment's menus or selectedPosition. With three menus, index 3 or -1 stops here, while
        // index 2 passes menus[2] to onMenuClicked.
        val menuIndex = presenter?.pendingIndex ?: return
        val menus = presenter?.currentMenus

        // An index outside the loaded menus selects nothing
        if ((menus?.size ?: 0) <= menuIndex || menuIndex < 0) {
            return
        }
        val item = menus?.get(menuIndex) ?: return
        presenter?.onMenuClicked(item)
    }
}
