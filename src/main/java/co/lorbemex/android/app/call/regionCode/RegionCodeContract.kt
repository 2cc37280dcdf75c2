package co.lorbemex.android.app.call.regionCode

import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

/**
 * This contract links the region-code picker dialog and its presenter. The view lists or clears
 * countries and returns the chosen region code.
 */
interface RegionCodeContract {
    interface Presenter : BasePresenter {
        fun selectCountry(country: Country)

        fun filterCountries(query: String?)

        fun enableSearch()
    }

    interface View : BaseView {
        /**
         * Show the available region codes
         */
        fun showCountries(countries: List<Country>)

        /**
         * Clear the available region codes
         */
        fun clearCountries()

        /**
         * Send result back to the caller.
         * @param regionCode The abbreviation for the region eg: US
         */
        fun sendResult(regionCode: String)
    }
}
