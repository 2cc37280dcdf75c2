/*
 * Sends tagged debug and warning lines to a global writer that can be swapped at any time, because
 * each call reads it afresh.
 */
package com.twilio.util

import kotlin.reflect.KClass

var logWriter: LogWriter = LogWriterImpl

fun <T : Any> T.getLogger(): TwilioLogger = TwilioLogger.getLogger(this::class)

/** A tagged logger; each line goes to the current [logWriter]. */
class TwilioLogger private constructor(private val tag: String) {

    fun d(msg: String, t: Throwable? = null) = logWriter.d(tag, msg, t)

    fun w(msg: String, t: Throwable? = null) = logWriter.w(tag, msg, t)

    companion object {
        fun getLogger(tag: String) = TwilioLogger(tag)

        // Anonymous classes have no simple name, so they get the fixed fallback tag.
        fun getLogger(kClass: KClass<*>) = getLogger(kClass.simpleName ?: "TwilioLogger")
    }
}
