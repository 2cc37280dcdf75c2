package co.lorbemex.android.libs.logger

import android.util.Log

/**
 * Writes SDK log lines to logcat under one tag. Lines longer than logcat accepts are split.
 */
class LoggerPrinter {

    private var tag = DEFAULT_TAG

    fun init() {
        tag = DEFAULT_TAG
    }

    fun print(priority: Int, message: String, throwable: Throwable?) {
        val text = if (throwable != null) {
            message + "\n" + Log.getStackTraceString(throwable)
        } else {
            message
        }
        var start = 0
        do {
            val end = minOf(text.length, start + MAX_LINE_LENGTH)
            Log.println(priority, tag, text.substring(start, end))
            start = end
        } while (start < text.length)
    }

    companion object {
        private const val DEFAULT_TAG = "UJET"
        private const val MAX_LINE_LENGTH = 4000
    }
}
