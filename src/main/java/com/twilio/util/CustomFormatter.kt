/*
 * java.util.logging formatter that writes each record as one line with time, thread id, level and
 * message, followed by any stack trace.
 */
package com.twilio.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.logging.Formatter
import java.util.logging.LogRecord

class CustomFormatter : Formatter() {
    /**
     * Arguments are time, thread id, level, message and exception; level INFO with message hi and
     * no exception gives [time][id] INFO: hi plus a line separator.
     */
    private val format = "[%1\$s][%2\$s] %3\$s: %4\$s%5\$s%n"

    @Synchronized
    override fun format(record: LogRecord): String {
        val time = SimpleDateFormat("dd MMM yyyy HH:mm:ss:SSS Z").format(Date(record.millis)).toString()
        val thread = Thread.currentThread().id
        val msg = formatMessage(record)
        val exception = record.thrown?.let { ":\n" + it.stackTraceToString() } ?: ""

        return String.format(format, time, thread, record.level, msg, exception)
    }
}
