package co.lorbemex.android.common.util

import android.content.Context
import co.lorbemex.android.R
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Formats wait times, dates and times for the user.
 */
object TimeUtil {

    private const val MINUTES_PER_HOUR = 60L

    /**
     * Formats a wait of [seconds] in whole minutes (rounded up) or hours and minutes; "" for a
     * negative (unknown) wait.
     */
    @JvmStatic
    fun formatWaitTime(context: Context, seconds: Int): String {
        if (seconds < 0) {
            return ""
        }
        val minutes = (seconds + 59L) / 60L
        return formatMinutes(context, minutes)
    }

    /**
     * Formats the time between now and a date [difference] milliseconds away, as
     * [formatWaitTime] does.
     */
    @JvmStatic
    fun formatTimeDifference(context: Context, difference: Long): String =
        formatMinutes(context, TimeUnit.MILLISECONDS.toMinutes(difference.coerceAtLeast(0)))

    /**
     * @return the milliseconds from [from] to [to]; 0 without [to].
     */
    @JvmStatic
    fun getTimeDifference(from: Date, to: Date?): Long = if (to == null) 0 else to.time - from.time

    /**
     * @return the number of calendar days from [from] to [to]: 0 for the same day, 1 for the next.
     */
    @JvmStatic
    fun getDateDifference(from: Date, to: Date): Int {
        val start = startOfDay(from)
        val end = startOfDay(to)
        return Math.round((end - start) / TimeUnit.DAYS.toMillis(1).toDouble()).toInt()
    }

    /**
     * Parses a date the server sent; `null` for none or a text in another form.
     */
    @JvmStatic
    fun parseDate(text: String?): Date? = co.lorbemex.android.commons.util.TimeUtil.parseTime(text)

    @JvmStatic
    fun formatDate(date: Date?, locale: Locale): String =
        date?.let { DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(it) } ?: ""

    @JvmStatic
    fun formatTime(date: Date, locale: Locale): String =
        DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(date)

    private fun formatMinutes(context: Context, minutes: Long): String {
        if (minutes < MINUTES_PER_HOUR) {
            return if (minutes == 1L) {
                context.getString(R.string.ujet_time_minute, minutes)
            } else {
                context.getString(R.string.ujet_time_minutes, minutes)
            }
        }
        val hours = minutes / MINUTES_PER_HOUR
        val remainder = minutes % MINUTES_PER_HOUR
        val minutesText = if (remainder == 1L) {
            context.getString(R.string.ujet_time_minute, remainder)
        } else {
            context.getString(R.string.ujet_time_minutes, remainder)
        }
        return when {
            remainder == 0L && hours == 1L -> context.getString(R.string.ujet_time_hour, hours)
            remainder == 0L -> context.getString(R.string.ujet_time_hours, hours)
            hours == 1L -> context.getString(R.string.ujet_time_hour_with, hours, minutesText)
            else -> context.getString(R.string.ujet_time_minutes_with, hours, minutesText)
        }
    }

    private fun startOfDay(date: Date): Long = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
