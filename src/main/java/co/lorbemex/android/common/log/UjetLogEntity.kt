/*
 * A log record kept as a map of named values, serialized under "logData". Init seeds the message,
 * platform, UTC timestamp, level and SDK version, and addData appends further fields while
 * returning the entity for chaining.
 */
package co.lorbemex.android.common.log

import co.lorbemex.android.commons.libs.uson.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Log data entity containing parameters and values.
 */
class UjetLogEntity(logLevel: String, message: String) {
    /**
     * Log values
     */
    @SerializedName("logData")
    private val logData: HashMap<String, Any>

    /**
     * Get log data
     */
    fun getLogData(): HashMap<String, Any> {
        return logData
    }

    /**
     * Add data; null values are ignored
     */
    fun addData(name: String, value: Any?): UjetLogEntity {
        // Null values are skipped, so an existing key keeps its value. A non-null value
        // overwrites, seeded keys included.
        if (value != null) {
            logData[name] = value
        }
        return this
    }

    companion object {
        /**
         * One shared formatter fixed to UTC, so "Z" prints +0000. It is used under synchronized
         * below because SimpleDateFormat isn't thread-safe.
         */
        private val utcDateFormat = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    init {
        logData = hashMapOf(
                "message" to message,
                "application" to "android",
                "orig_timestamp" to synchronized(utcDateFormat) { utcDateFormat.format(Date()) },
                "loglevel" to logLevel,
                "sdk_version" to "2.16.0"
        )
    }
}
