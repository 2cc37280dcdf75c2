/*
 * Turns a list of countries, where null entries stand for divider rows, into ListView rows. Each
 * getView call first reports its position to the supplied callback. It then either fills a country
 * row with the styled flag, name and dial code, or returns a divider. The two view types keep
 * recycled country rows and divider rows apart, so a reused view always matches the kind of row it
 * is given for.
 */
package co.lorbemex.android.app.call.regionCode

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import co.lorbemex.android.R
import co.lorbemex.android.commons.util.AccessibilityUtil
import co.lorbemex.android.commons.util.ResizeTextAccessibilityUtil
import co.lorbemex.android.libs.materialcamera.util.Degrees
import co.lorbemex.android.ui.style.UjetStyle
import co.lorbemex.android.ui.style.UjetViewStyler
import co.lorbemex.android.ui.util.DesignUtil

/**
 * The countries are copied into a new list, so later clear and addAll calls change only the
 * adapter's own list and not the caller's.
 */
internal class CountryListAdapter(
    context: FragmentActivity,
    private val style: UjetStyle,
    countries: ArrayList<Country>,
    val dividerHeightCalculator: (Int) -> Unit
) : ArrayAdapter<Country>(context, 0, ArrayList(countries)) {
    override fun getViewTypeCount() = 2

    /**
     * Null entries are dividers (type 0), and every country is type 1.
     */
    override fun getItemViewType(position: Int)
            = if (getItem(position) != null) 1 else 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Runs before any view is built, so the callback sees every position that gets bound,
        // dividers included.
        dividerHeightCalculator(position)
        val year = getItem(position)
        return when {
            year != null -> {
                // Regular view
                val view: View = convertView ?: LayoutInflater.from(this.context)
                    .inflate(R.layout.ujet_view_country_list_item, parent, false)

                // Lookup view for data population
                view.findViewById<TextView>(R.id.country_name)!!.let {
                    UjetViewStyler.stylePrimaryText(style, it)
                    UjetViewStyler.overrideTypeface(style, it)
                    it.text = year.getFlagAndName()
                    AccessibilityUtil.overrideContentDescription(it, year.name)
                }

                view.findViewById<TextView>(R.id.country_code)!!.let {
                    UjetViewStyler.stylePrimaryText(style, it)
                    UjetViewStyler.overrideTypeface(style, it)
                    it.text = year.dialCode
                }

                view.findViewById<ConstraintLayout>(R.id.main_container)!!.let {
                    // Extra padding (10dp horizontal, 13dp vertical) is only applied when large
                    // text accessibility is on and the screen is in portrait.
                    if (ResizeTextAccessibilityUtil.isLargeTextAccessibilityEnabled(it.context) && Degrees.isPortrait(
                            Degrees.getOrientation(it.context)
                        )) {
                        // Sizes are converted from dp to pixels for this screen's density, then
                        // truncated to whole pixels.
                        val horizontalPadding = DesignUtil.dpToPx(it.context, 10)
                        val verticalPadding = DesignUtil.dpToPx(it.context, 13)

                        it.setPadding(
                            horizontalPadding.toInt(),
                            verticalPadding.toInt(),
                            horizontalPadding.toInt(),
                            verticalPadding.toInt()
                        )
                    }
                }
                // Return the completed view to render on screen
                return view
            }
            // A divider with no recycled view inflates a fresh divider layout. Otherwise the
            // recycled view is returned as is, since view type 0 only ever recycles dividers.
            convertView == null -> {
                // Divider View
                return LayoutInflater.from(this.context)
                    .inflate(R.layout.ujet_view_country_list_divider, parent, false)
            }
            else -> {
                // Divider View already exists
                return convertView
            }
        }
    }
}
