/*
 * Adapts the module logger interface to the SDK logger, forwarding every level, and a throwable
 * for warnings, without changing the message.
 */
package co.lorbemex.android.common.log

import co.lorbemex.android.modulemanager.entrypoints.log.Logger
import co.lorbemex.android.libs.logger.Logger as SdkLogger

/**
 * The modules' logger, writing through the SDK logger (log level, logcat and log upload).
 */
object LoggerImpl : Logger {
    /**
     * The spread operator passes the caller's arguments on as separate varargs rather than as one
     * nested array.
     */
    override fun v(message: String?, vararg args: Any?) = SdkLogger.v(message, *args)

    override fun d(message: String?, vararg args: Any?) = SdkLogger.d(message, *args)

    override fun i(message: String?, vararg args: Any?) = SdkLogger.i(message, *args)

    override fun w(message: String?, vararg args: Any?) = SdkLogger.w(message, *args)

    override fun w(throwable: Throwable?, message: String?, vararg args: Any?) =
        SdkLogger.w(throwable, message, *args)

    override fun e(message: String?, vararg args: Any?) = SdkLogger.e(message, *args)
}
