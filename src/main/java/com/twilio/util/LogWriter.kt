package com.twilio.util

import android.util.Log

/** Where [TwilioLogger] lines go. */
interface LogWriter {
    fun d(tag: String, msg: String, t: Throwable?)
    fun w(tag: String, msg: String, t: Throwable?)
}

/** Writes to the Android log. */
object LogWriterImpl : LogWriter {
    override fun d(tag: String, msg: String, t: Throwable?) {
        Log.d(tag, msg, t)
    }

    override fun w(tag: String, msg: String, t: Throwable?) {
        Log.w(tag, msg, t)
    }
}
