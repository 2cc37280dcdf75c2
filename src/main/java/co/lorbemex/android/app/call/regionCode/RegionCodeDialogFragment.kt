/*
 * Shows a country picker dialog and passes the chosen region code back to the fragment that opened
 * it. onCreate reads the request key and code from the arguments and creates the presenter.
 * onCreateDialog builds the dialog and wires up the list adapter, item clicks and search box. The
 * presenter then calls back showCountries to fill the list, sendResult to post the fragment
 * result, and clearCountries to dismiss.
 */
package co.lorbemex.android.app.call.regionCode

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView

import androidx.core.os.bundleOf

import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.internal.Configuration
import co.lorbemex.android.ui.style.UjetViewStyler

internal class RegionCodeDialogFragment : BaseDialogFragment(), RegionCodeContract.View {
    /**
     * The presenter updates the view only while the dialog is attached.
     */
    override fun isActive(): Boolean = isAdded

    internal var presenter: RegionCodePresenter? = null

    private var countryListView: ListView? = null

    private var requestKey: String? = null

    /**
     * Stays Integer.MIN_VALUE when the arguments carry no request code, and is sent back unchanged
     * in the result.
     */
    private var requestCode: Int = Integer.MIN_VALUE

    override fun sendResult(regionCode: String) {
        // parentFragmentManager throws if the fragment is not attached, so a late result is
        // dropped.
        if (!isAdded) {
            return
        }
        val result = bundleOf(
            "region_code" to regionCode,
            "request_code" to requestCode,
            "result_code" to Activity.RESULT_OK
        )

        // Without a request key, no result is posted.
        requestKey?.let { parentFragmentManager.setFragmentResult(it, result) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            requestKey = it.getString("args_request_key", null)
            requestCode = it.getInt("args_request_code", Integer.MIN_VALUE)
        }

        // The presenter exists only if a context is available here; later presenter?. calls skip
        // silently otherwise.
        context?.let {
            val repository =
                LocalRepository.getInstance(it, Configuration.getInstance())
            presenter = RegionCodePresenter(repository, this)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = DialogBuilderImpl(this, ujetStyle).apply {
            gravity = Gravity.CENTER
            contentResId = R.layout.ujet_dialog_region_code
            title = getString(R.string.ujet_country_code_selection_title)
            activityPrimaryColor = -1
            activitySecondaryColor = -1
        }.build()

        activity?.let {
            val listView = dialog.findViewById<ListView>(R.id.country_list_view)
            listView?.let {
                it.adapter = CountryListAdapter(
                    requireActivity(),
                    ujetStyle,
                    arrayListOf(),
                    dividerHeightCalculator = { index ->
                        updateDividerHeight(it, index)
                    }
                )
                // The function reference matches the listener's (parent, view, position, id)
                // signature.
                it.onItemClickListener = AdapterView.OnItemClickListener(::onCountryItemClick)
            }
            countryListView = listView

            val searchEditText = dialog.findViewById<EditText>(R.id.country_search)
            searchEditText!!.let { editText ->
                val style = ujetStyle

                UjetViewStyler.stylePrimaryEditText(style, editText)
                editText.addTextChangedListener(CountrySearchWatcher(this))
            }
        }

        return dialog
    }

    private fun onCountryItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The divider row (null) is not a country and selects nothing.
        val country = parent.adapter.getItem(position) as? Country ?: return

        presenter?.selectCountry(country)
    }

    /**
     * The selection is complete, so the dialog closes.
     */
    override fun clearCountries() {
        if (isAdded) {
            dismiss()
        }
    }

    override fun showCountries(countries: List<Country>) {
        val countryListAdapter =
            countryListView?.adapter as CountryListAdapter
        // Detaching the adapter before clearing and refilling it, then setting it again, makes the
        // ListView rebuild every row for the new list.
        countryListView?.adapter = null
        countryListAdapter.let {
            it.clear()
            it.addAll(countries)
            countryListView?.adapter = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the list reference once its view is gone.
        countryListView = null
    }

    override fun onResume() {
        super.onResume()

        presenter?.enableSearch()
    }

    private fun updateDividerHeight(listView: ListView, position: Int) {
        // Rows 0 and 1 set a 1px divider and later rows set 2px. The height belongs to the whole
        // ListView, so the row bound last decides it; for example, binding row 5 sets 2.
        listView.dividerHeight = if (position < 2) 1 else 2
    }

    companion object
}
