package co.lorbemex.android.app.call.regionCode

import android.text.Editable
import android.text.TextWatcher

/**
 * Filters the dialog's country list as the user types in the search field.
 */
internal class CountrySearchWatcher(private val fragment: RegionCodeDialogFragment) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        fragment.presenter?.filterCountries(s.toString())
    }
}
