/*
 * Defines the logging interface the SDK modules receive, and a companion that forwards each call
 * to whichever Logger EntryPointFactory provides. While none is provided, the companion writes to
 * logcat under one tag. Only that logcat path formats the message; a provided logger gets the raw
 * message and arguments.
 */
package co.lorbemex.android.modulemanager.entrypoints.log

import android.util.Log

import co.lorbemex.android.modulemanager.EntryPointFactory

/**
 * Logger handed to the SDK modules. Messages are format strings when arguments are given.
 */
interface Logger {
    fun v(message: String?, vararg args: Any?)

    fun d(message: String?, vararg args: Any?)

    fun i(message: String?, vararg args: Any?)

    fun w(message: String?, vararg args: Any?)

    fun w(throwable: Throwable?, message: String?, vararg args: Any?)

    fun e(message: String?, vararg args: Any?)

    /**
     * The companion is the default entry point. Calls such as Logger.d(..) go to the registered
     * logger, or straight to logcat while none is registered.
     */
    companion object : Logger {
        private const val TAG = "UJET"

        // Looked up again on every call, so a logger provided later takes over at once. The
        // identity check drops the companion itself, which would otherwise keep calling itself.
        private val target: Logger?
            get() = EntryPointFactory.provideEntryPoint(Logger::class.java)
                .takeUnless { it === this }

        override fun v(message: String?, vararg args: Any?) {
            // A target's call returns Unit, which is not null, so the logcat branch after the
            // elvis runs only when no target exists.
            target?.v(message, *args) ?: Log.v(TAG, format(message, args))
        }

        override fun d(message: String?, vararg args: Any?) {
            target?.d(message, *args) ?: Log.d(TAG, format(message, args))
        }

        override fun i(message: String?, vararg args: Any?) {
            target?.i(message, *args) ?: Log.i(TAG, format(message, args))
        }

        override fun w(message: String?, vararg args: Any?) {
            target?.w(message, *args) ?: Log.w(TAG, format(message, args))
        }

        override fun w(throwable: Throwable?, message: String?, vararg args: Any?) {
            target?.w(throwable, message, *args) ?: Log.w(TAG, format(message, args), throwable)
        }

        override fun e(message: String?, vararg args: Any?) {
            target?.e(message, *args) ?: Log.e(TAG, format(message, args))
        }

        private fun format(message: String?, args: Array<out Any?>): String {
            // A null message is logged as the text null.
            val text = message ?: "null"
            // Without arguments the text is not run through String.format, so a lone % cannot
            // throw; for example, "50%" with no arguments is logged unchanged.
            return if (args.isEmpty()) text else String.format(text, *args)
        }
    }
}
