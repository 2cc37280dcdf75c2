/*
 * Builds the country list for the region code picker from the phone number library's supported
 * regions and answers the fragment's search and selection calls. The init block names each region
 * in the user's preferred language and sorts the list by name. It keeps two lists: allCountries,
 * which is sorted, and initialCountries, which also starts with the device locale's country and a
 * null separator. Filtering waits until enableSearch, which then repeats the last query. Selection
 * sends the region code to the view and then asks the view to close.
 */
package co.lorbemex.android.app.call.regionCode

import co.lorbemex.android.data.LocalRepository
import java.util.Collections
import java.util.Locale
import com.google.i18n.phonenumbers.PhoneNumberUtil

internal class RegionCodePresenter(
    localRepository: LocalRepository,
    private val view: RegionCodeContract.View
) : RegionCodeContract.Presenter {

    private val phoneUtil = PhoneNumberUtil.getInstance()
    /**
     * Sorted by name and free of nulls; filterCountries searches this list.
     */
    private val allCountries: ArrayList<Country?>
    /**
     * Same order as allCountries, but when the device locale's country is supported it is placed
     * first and followed by a null separator, so that country appears twice.
     */
    private val initialCountries: ArrayList<Country?>
    /**
     * Last text passed to filterCountries, kept even while search is not yet active.
     */
    private var query: String? = null
    /**
     * Set by enableSearch and never cleared.
     */
    private var searchActive = false

    init {
        val defaultCountry = Locale.getDefault().country
        val userPrefLang = localRepository.userPreferredLanguage

        var defaultCurrentCountry: Country? = null

        // Build the list of supported countries, named in the user's preferred language (the
        // device's when none was chosen), and find the one matching the default locale's country.
        val countryFactory = CountryFactory(userPrefLang ?: Locale.getDefault().language)

        val countries = ArrayList<Country?>()
        // Each region becomes a Country with its calling code as a string (region US gives 1) and
        // a display name in the chosen language.
        phoneUtil.supportedRegions.forEach { regionCode ->
            countries.add(Country(
                phoneUtil.getCountryCodeForRegion(regionCode).toString(),
                regionCode,
                Locale(countryFactory.language, regionCode).getDisplayCountry(countryFactory.locale)
            ))

            if (regionCode == defaultCountry) {
                defaultCurrentCountry = Country(
                    phoneUtil.getCountryCodeForRegion(regionCode).toString(),
                    regionCode,
                    Locale(countryFactory.language, regionCode).getDisplayCountry(countryFactory.locale)
                )
            }
        }

        // The !! holds because no null has been added yet; the separator is inserted after this
        // sort and after the copy.
        Collections.sort(countries, object : Comparator<Country?> {
            override fun compare(first: Country?, second: Country?): Int =
                first!!.name.compareTo(second!!.name)
        })
        allCountries = ArrayList(countries)

        if (defaultCurrentCountry != null) {
            // Put the default country first, followed by a null separator entry.
            countries.add(0, defaultCurrentCountry)
            countries.add(1, null)
        }

        initialCountries = countries
    }

    private inner class CountryFactory(val language: String) {
        val locale = Locale(language, "")
    }

    override fun selectCountry(country: Country) {
        if (view.isActive) {
            view.sendResult(country.regionCode)
            view.clearCountries()
        }
    }

    override fun filterCountries(query: String?) {
        this.query = query

        if (!searchActive) {
            return
        }

        // An empty query brings back the initial list with the default country and separator.
        if (query == null || query.isEmpty()) {
            view.apply { if (isActive) initialCountries?.let { showCountries(it as MutableList<Country>) } }
            return
        }

        val filteredCountries = ArrayList<Country>()
        // Matching ignores case and whitespace: the query "New Z" becomes "newz" and matches the
        // cached label "newzealand" of a name "New Zealand".
        val filteredQuery = query.lowercase().replace("\\s".toRegex(), "")

        for (country in allCountries.filterNotNull()) {
            // label caches the lowercased name with whitespace removed; it is worked out on the
            // first search and reused after that.
            var currCountryName = country.label
            if (currCountryName == null) {
                currCountryName = country.name
                currCountryName = currCountryName?.lowercase(Locale.getDefault())
                country.label = currCountryName
                currCountryName = currCountryName?.replace("\\s".toRegex(), "")
                country.label = currCountryName
            }

            if (currCountryName?.contains(filteredQuery) == true) {
                filteredCountries.add(country)
            }
        }

        view.apply {
            if (isActive) {
                showCountries(filteredCountries)
            }
        }
    }

    override fun enableSearch() {
        searchActive = true

        // Any stored query, even an empty one, goes through filterCountries. With no text typed
        // yet, the sorted list without the default country and separator is shown instead.
        if (query != null) {
            filterCountries(query)
        } else {
            view.apply {
                if (isActive) {
                    allCountries?.let { showCountries(it as MutableList<Country>) }
                }
            }
        }
    }
}
