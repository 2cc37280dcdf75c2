package co.lorbemex.android.api.lib

import java.util.Locale

/**
 * Formats arguments with a given locale.
 */
object FormatUtils {
    /**
     * Formats the first [end] elements of [objects] into [format].
     *
     * @param objects Array of object that would be formatted.
     * @param end Value of how many elements to be formatted.
     * @param locale Locale to use for formatting objects.
     * @param format General format string to format objects. Example: "Hello, %s".
     * @param formatNotation Not used for formatting.
     *
     * @return Formatted string with [objects] in it substituted according to [format].
     *
     * @see String.format
     */
    fun format(
        objects: Array<out Any?>,
        end: Int,
        locale: Locale,
        format: String,
        @Suppress("UNUSED_PARAMETER") formatNotation: String
    ): String {
        // copyOf(end) cuts the array or pads it with nulls, e.g. ["a","b","c"] with end 2 and
        // "%s-%s" gives "a-b". A padded null prints as "null", and a negative end throws.
        return String.format(locale, format, *objects.copyOf(end))
    }
}
