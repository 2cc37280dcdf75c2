/*
 * Shows a searchable country list and hands the picked region code back through the parent
 * fragment manager's fragment results. onCreate reads the result key and request code from the
 * arguments and builds a RegionCodePresenter. The fragment drives that presenter through
 * filterCountries, enableSearch and selectCountry, and the presenter calls back showCountries,
 * sendResult and clearCountries. Search text goes from the text watcher to the presenter, and the
 * resulting list comes back into the single CountryListAdapter. On resume, search is enabled and
 * key handlers are bound to the toolbar buttons, the search field and each visible row, so arrow
 * keys move focus between them and Enter selects a country.
 */
package co.lorbemex.android.app.call.regionCode

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.extensions.registerNavigationBarMenu
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.style.UjetViewStyler

/**
 * Displays a list of countries that the user can choose from, along with a search box.
 * The selected country is returned to the requester as a fragment result.
 */
internal class RegionCodeFragment : BaseFragment(), RegionCodeContract.View {

    /**
     * Stays null when onCreate finds no context, and then every presenter call in this class does
     * nothing.
     */
    private var regionCodeContractPresenter: RegionCodeContract.Presenter? = null
    private var countryListView: ListView? = null
    private var editText: EditText? = null
    /**
     * Fragment result key read from the arguments; when it is null, sendResult sets no result.
     */
    private var resultKey: String? = null
    /**
     * Int.MIN_VALUE marks a request code missing from the arguments, and it is still sent back
     * under request_code.
     */
    private var requestCode: Int = Int.MIN_VALUE

    /**
     * Passes a tapped row to the presenter, which sends the region code and then pops this
     * fragment.
     */
    private val onCountryItemClick = AdapterView.OnItemClickListener { parent, _, position, _ ->
        // The divider row (null) is not a country and selects nothing.
        val country = parent.adapter.getItem(position) as? Country ?: return@OnItemClickListener

        regionCodeContractPresenter?.selectCountry(country)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            resultKey = it.getString("args_request_key", null)
            requestCode = it.getInt("args_request_code", Int.MIN_VALUE)
        }

        val context = context ?: return

        regionCodeContractPresenter = RegionCodePresenter(
            LocalRepository.getInstance(context, Configuration.getInstance()),
            this
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val activity = activity ?: return null
        val view = inflater.inflate(R.layout.ujet_fragment_region_code, container, false)

        val style = ujetStyle
        UjetViewStyler.styleFragmentBackground(style, view)

        // The adapter starts empty and is filled when the presenter calls showCountries; its
        // callback gets a row position and sets the list's divider height from it.
        countryListView = view.findViewById<ListView?>(R.id.country_list_view)?.apply {
            adapter = CountryListAdapter(activity, ujetStyle, ArrayList()) {
                updateDividerHeight(this, it)
            }
            onItemClickListener = onCountryItemClick
        }

        view.findViewById<EditText?>(R.id.country_search)?.apply {
            UjetViewStyler.stylePrimaryEditText(ujetStyle, this)
            UjetViewStyler.overrideTypeface(ujetStyle, this)
            // Every edit passes the whole current text to the presenter, which only stores it
            // until enableSearch has run.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    regionCodeContractPresenter?.filterCountries(s.toString())
                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }.also {
            editText = it
        }

        // In landscape the list is given the full display height in pixels.
        if (Degrees.isLandscape(Degrees.getOrientation(context))) {
            countryListView?.let { listView ->
                val params = listView.layoutParams
                params.height = resources.displayMetrics.heightPixels
                listView.layoutParams = params
            }
        }

        // The first callback turns a menu item's title into a heading; the second handles item
        // ids: exit closes the whole activity, home only pops this fragment, and any other id is
        // reported as unhandled.
        registerNavigationBarMenu(
            R.menu.ujet_menu_exit,
            { applyMenuItemHeadingOnMainThread(it.title.toString()) },
            { menuId ->
                when (menuId) {
                    R.id.ujet_menu_item_exit -> {
                        activity.finish()
                        true
                    }
                    android.R.id.home -> {
                        parentFragmentManager.popBackStackImmediate()
                        true
                    }
                    else -> false
                }
            })

        setWindowInsetsListener(view)

        return view
    }

    override fun onResume() {
        super.onResume()

        // Fills the list now, either with the full sorted list or with the result for text typed
        // before the fragment resumed.
        regionCodeContractPresenter?.enableSearch()

        // Ensure that the first item in the list is focusable.
        countryListView?.postDelayed({ focusFirstListChild() }, 200)

        // Set up keyboard accessibility for the toolbar, search field and list
        setupKeyboardNavigation()
    }

    /**
     * Posting puts the binding on the view's message queue, so it runs after the current pass
     * instead of inside onResume.
     */
    fun setupKeyboardNavigation() {
        view?.post {
            applyKeyboardAccessibility()
        }
    }

    /**
     * Sets up down-arrow navigation as a chain: the exit and back toolbar buttons move focus to
     * the search field, and the search field moves it to the first visible list row.
     */
    private fun applyKeyboardAccessibility() {
        activity?.findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            val exitButton = getMenuItemView(toolbar, R.id.ujet_menu_item_exit)
            AccessibilityUtil.setupKeyboardAccessibility(
                view = exitButton,
                downAction = {
                    requestSearchFieldFocus()
                    true
                }
            )

            AccessibilityUtil.setupKeyboardAccessibility(
                view = backButton,
                downAction = {
                    requestSearchFieldFocus()
                    true
                }
            )

            val searchView = editText
            AccessibilityUtil.setupKeyboardAccessibility(
                view = searchView,
                downAction = {
                    requestListFocus()
                    true
                }
            )

            countryListView?.let { listView ->
                bindCountryItems(listView)

                // Rebind after scrolls to keep keyboard navigation working as list is recycled
                listView.setOnScrollListener(object : AbsListView.OnScrollListener {
                    override fun onScroll(
                        view: AbsListView,
                        firstVisibleItem: Int,
                        visibleItemCount: Int,
                        totalItemCount: Int
                    ) {
                        bindCountryItems(listView)
                    }

                    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
                })
            }
        }
    }

    /**
     * Attaches key and click handlers to each visible row that holds a Country. Adapter positions
     * map to child views by subtracting firstVisiblePosition; for example, with firstVisible 10,
     * position 12 is child 2. Each handler keeps its own position and the adapter count from bind
     * time, so rows must be bound again after the list scrolls or its contents change.
     */
    fun bindCountryItems(listView: ListView) {
        val adapter = listView.adapter
        val itemCount = adapter?.count ?: 0
        val firstVisible = listView.firstVisiblePosition
        val lastVisible = listView.lastVisiblePosition
        for (index in firstVisible..lastVisible) {
            val child = listView.getChildAt(index - firstVisible) ?: continue
            // The divider row (null) gets no keyboard handling.
            val country = listView.adapter.getItem(index) as? Country ?: continue
            val globalIndex = index
            val globalCount = itemCount
            AccessibilityUtil.setupKeyboardAccessibility(
                view = child,
                downAction = {
                    moveFocusBy(listView, globalIndex, globalCount, true)
                    true
                },
                upAction = {
                    moveFocusBy(listView, globalIndex, globalCount, false)
                    true
                },
                enterAction = {
                    selectCountry(country)
                    true
                },
            )

            // Tap Select Country
            child.setOnClickListener { selectCountry(country) }
        }
    }

    /**
     * Moves key focus one row up or down. Stepping up from position 0 gives -1 and sends focus
     * back to the search field, and stepping past the last item does nothing.
     */
    fun moveFocusBy(listView: ListView, currentIndex: Int, itemCount: Int, forward: Boolean) {
        val nextIndex = if (forward) currentIndex + 1 else currentIndex - 1
        if (nextIndex == -1) {
            // Move out of list view
            editText?.requestFocus()

        } else if (nextIndex >= 0 && nextIndex < itemCount) {
            val firstVisible = listView.firstVisiblePosition
            val lastVisible = listView.lastVisiblePosition

            // Near the visible edge the list scrolls first. For example, with rows 4 to 9 visible,
            // moving down from 7 to 8 reaches lastVisible - 1 and scrolls, while moving down from
            // 5 to 6 focuses the row directly.
            if (forward && nextIndex >= lastVisible - 1 || !forward && nextIndex <= firstVisible + 1) {
                scrollToAndFocus(listView, nextIndex)
            } else {
                focusItemAt(listView, nextIndex)
            }
        }
    }

    /**
     * Focus waits 200 ms for the smooth scroll; if the target is still off screen by then,
     * focusItemAt does nothing.
     */
    fun scrollToAndFocus(listView: ListView, position: Int) {
        listView.smoothScrollToPosition(position)

        listView.postDelayed({ focusItemAt(listView, position) }, 200)
    }

    /**
     * Only a row now on screen can be focused, because child views exist only for visible
     * positions; the row is made focusable before focus is requested.
     */
    private fun focusItemAt(listView: ListView, position: Int) {
        val visibleFirst = listView.firstVisiblePosition
        val visibleLast = listView.lastVisiblePosition
        if (position in visibleFirst..visibleLast) {
            listView.getChildAt(position - visibleFirst)?.apply {
                isFocusable = true
                requestFocus()
            }
        }
    }

    private fun requestListFocus() {
        // Child 0 is the first visible row, which is adapter position 0 only when the list is
        // scrolled to the top.
        countryListView?.getChildAt(0)?.requestFocus()
    }

    private fun focusFirstListChild() {
        countryListView?.getChildAt(0)?.isFocusable = true
        countryListView?.getChildAt(0)?.requestFocus()
    }

    private fun selectCountry(country: Country) {
        regionCodeContractPresenter?.selectCountry(country)
    }

    private fun requestSearchFieldFocus() {
        editText?.requestFocus()
    }

    /**
     * The adapter is removed while its contents are replaced and then set again, so the list
     * rebuilds its rows from the new data; the cast expects the CountryListAdapter set in
     * onCreateView.
     */
    override fun showCountries(countries: List<Country>) {
        val adapter = countryListView?.adapter as CountryListAdapter
        countryListView?.adapter = null
        adapter.clear()
        adapter.addAll(countries)
        countryListView?.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the destroyed views are not held; calls made after this
        // find them null and do nothing.
        countryListView = null
        editText = null
    }

    /**
     * isAdded stops a result from being set after the fragment has left its manager. The bundle
     * carries the region code, the request code sent back, and RESULT_OK.
     */
    override fun sendResult(selectedCountryCode: String) {
        if (isAdded) {
            val result = Bundle().apply {
                putString("region_code", selectedCountryCode)
                putInt("request_code", requestCode)
                putInt("result_code", Activity.RESULT_OK)
            }
            resultKey?.let {
                parentFragmentManager.setFragmentResult(it, result)
            }
        }
    }

    /**
     * Runs after sendResult in the presenter's selectCountry, so the result is already set before
     * this fragment is popped.
     */
    override fun clearCountries() {
        // The region code selection is complete, so mark it on AccessibilityUtil.
        AccessibilityUtil.isCountryCodeClicked = true
        parentFragmentManager.popBackStackImmediate()
    }

    companion object {
        private fun updateDividerHeight(listView: ListView, position: Int) {
            // Positions 0 and 1 get a 1 px divider, and later positions get 2 px.
            listView.dividerHeight = if (position < 2) 1 else 2
        }
    }
}
