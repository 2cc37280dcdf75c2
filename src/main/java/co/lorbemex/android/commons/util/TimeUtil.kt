/*
 * Turns date strings into Date values by trying a fixed list of patterns in order and returning
 * the first parse that succeeds, and formats a Date with the same pattern used last in that list.
 * The formatter objects are created lazily, shared, and set to UTC on every call.
 */
package co.lorbemex.android.commons.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtil {

    private val ujetDateFormat by lazy {
        // UJET server style dates: 2015-07-23T14:18:38.409+0000
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
    }

    /**
     * The order matters because the first format that parses the text decides the result.
     */
    private val dateFormats by lazy {
        arrayOf(
                SimpleDateFormat("y-M-d H:m Z", Locale.ENGLISH),
                SimpleDateFormat("y-M-d'T'H:m:s.S'Z'", Locale.ENGLISH),
                SimpleDateFormat("y-M-d'T'H:m:s'Z'", Locale.ENGLISH),
                ujetDateFormat
        )
    }

    /**
     * Any parse exception, or null text, yields null, so parseTime moves on to the next format.
     */
    private fun tryParse(format: SimpleDateFormat, text: String?): Date? {
        try {
            format.timeZone = TimeZone.getTimeZone("UTC")
            return text?.let { format.parse(it) }
        } catch (e: Exception) {
            // no-op
        }
        return null
    }

    /**
     * @see ujetDateFormat
     */
    fun getUjetServerFormat(time: Date?): String? {
        // The zone is set before each format call because the same shared formatter is also used
        // for parsing.
        ujetDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return time?.let { ujetDateFormat.format(it) }
    }

    /**
     * Given a date string, parses it into a date instance
     *
     * @return null indicates the string is not valid date
     */
    fun parseTime(text: String?): Date? {
        for (dateFormat in dateFormats) {
            val result = tryParse(dateFormat, text)
            if (result != null) return result
        }

        return null
    }
}
