package com.twilio.util

var logWriter: LogWriter = LogWriterImpl

/**
 * Keyed by the receiver's runtime class, so subclasses get their own logger.
 */
fun <T : Any> T.getLogger(): TwilioLogger = TwilioLogger.getLogger(this::class)
