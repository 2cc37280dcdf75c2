/*
 * Every log call takes one path: the message is formatted, printed through the printer when its
 * priority reaches logLevel, and handed to ujetLogger for upload when it is info or higher,
 * whatever logLevel is. The long-name and legacy methods only forward to the one-letter ones,
 * which all end in write. report always prints and uploads as an error, while log only prints
 * debug lines and never uploads. Nothing is uploaded until init has supplied ujetLogger.
 */
package co.lorbemex.android.libs.logger

import android.util.Log
import java.util.Locale

/**
 * SDK logging front. Lines at or above [logLevel] go to the [printer] (logcat); info, warning and
 * error lines also go to the [ujetLogger], which uploads them to the log proxy.
 * Messages are format strings when arguments are given.
 */
object Logger {

    @JvmStatic
    @Volatile
    var logLevel: Int = Log.WARN

    @JvmStatic
    @Volatile
    var printer: LoggerPrinter? = null

    @JvmStatic
    @Volatile
    var ujetLogger: UjetLogger? = null
        /**
         * Only init can replace it from outside the object.
         */
        private set

    /**
     * Domains for which logs are not uploaded.
     */
    @JvmStatic
    val excludedDomains: Collection<String> = emptyList()

    @JvmStatic
    fun init(ujetLogger: UjetLogger) {
        this.ujetLogger = ujetLogger
    }

    @JvmStatic
    fun v(message: String?, vararg args: Any?) = write(Log.VERBOSE, null, message, args)

    @JvmStatic
    fun v(throwable: Throwable?, message: String?, vararg args: Any?) =
        write(Log.VERBOSE, throwable, message, args)

    @JvmStatic
    fun d(message: String?, vararg args: Any?) = write(Log.DEBUG, null, message, args)

    @JvmStatic
    fun d(throwable: Throwable?, message: String?, vararg args: Any?) =
        write(Log.DEBUG, throwable, message, args)

    @JvmStatic
    fun i(message: String?, vararg args: Any?) = write(Log.INFO, null, message, args)

    @JvmStatic
    fun i(throwable: Throwable?, message: String?, vararg args: Any?) =
        write(Log.INFO, throwable, message, args)

    @JvmStatic
    fun w(message: String?, vararg args: Any?) = write(Log.WARN, null, message, args)

    @JvmStatic
    fun w(throwable: Throwable?, message: String?, vararg args: Any?) =
        write(Log.WARN, throwable, message, args)

    @JvmStatic
    fun e(message: String?, vararg args: Any?) = write(Log.ERROR, null, message, args)

    @JvmStatic
    fun e(throwable: Throwable?, message: String?, vararg args: Any?) =
        write(Log.ERROR, throwable, message, args)

    @JvmStatic
    fun verbose(message: String?, vararg args: Any?) = v(message, *args)

    @JvmStatic
    fun verbose(throwable: Throwable?, message: String?, vararg args: Any?) =
        v(throwable, message, *args)

    @JvmStatic
    fun debug(message: String?, vararg args: Any?) = d(message, *args)

    @JvmStatic
    fun debug(throwable: Throwable?, message: String?, vararg args: Any?) =
        d(throwable, message, *args)

    @JvmStatic
    fun info(message: String?, vararg args: Any?) = i(message, *args)

    @JvmStatic
    fun info(throwable: Throwable?, message: String?, vararg args: Any?) =
        i(throwable, message, *args)

    @JvmStatic
    fun warn(message: String?, vararg args: Any?) = w(message, *args)

    @JvmStatic
    fun warn(throwable: Throwable?, message: String?, vararg args: Any?) =
        w(throwable, message, *args)

    @JvmStatic
    fun warning(message: String?, vararg args: Any?) = w(message, *args)

    @JvmStatic
    fun warning(throwable: Throwable?, message: String?, vararg args: Any?) =
        w(throwable, message, *args)

    @JvmStatic
    fun error(message: String?, vararg args: Any?) = e(message, *args)

    @JvmStatic
    fun error(throwable: Throwable?, message: String?, vararg args: Any?) =
        e(throwable, message, *args)

    /**
     * Local-only debug line, never uploaded (UjetLogger itself reports through it).
     */
    @JvmStatic
    fun log(message: String?, vararg args: Any?) {
        // Uses the same level test as write, so a logLevel above DEBUG silences these lines
        // completely.
        if (Log.DEBUG >= logLevel) {
            printer?.print(Log.DEBUG, format(message, args), null)
        }
    }

    @JvmStatic
    fun logFormatted(message: String?, vararg args: Any?) = log(message, *args)

    @JvmStatic
    fun logThrowable(throwable: Throwable?, message: String?, vararg args: Any?) =
        e(throwable, message, *args)

    /**
     * Records an error for upload whatever the log level, e.g. a crash before a restore.
     */
    @JvmStatic
    fun report(throwable: Throwable?, message: String?, vararg args: Any?) {
        val text = format(message, args)
        // Unlike write, this prints whatever logLevel is, and it calls upload directly, so the
        // error is both printed and uploaded even when the level would hide it.
        printer?.print(Log.ERROR, text, throwable)
        upload(levelName(Log.ERROR), text, throwable)
    }

    private fun write(priority: Int, throwable: Throwable?, message: String?, args: Array<out Any?>) {
        // Formatted once, before either check, so the printer and the upload receive the same
        // text.
        val text = format(message, args)
        if (priority >= logLevel) {
            printer?.print(priority, text, throwable)
        }
        // Upload ignores logLevel. With logLevel at ERROR, a w() call is not printed but is still
        // uploaded as "warn". Verbose and debug lines never reach this path.
        if (priority >= Log.INFO) {
            upload(levelName(priority), text, throwable)
        }
    }

    /**
     * Lines logged while an entry is being added (e.g. by the repositories it reads) are not
     * uploaded, so adding an entry never recurses.
     */
    private val uploading = ThreadLocal<Boolean>()

    private fun upload(level: String, text: String, throwable: Throwable?) {
        val logger = ujetLogger ?: return
        // The flag's get() returns null on a thread that has never uploaded, so comparing with
        // true treats that thread as not uploading.
        if (uploading.get() == true) {
            return
        }
        uploading.set(true)
        try {
            logger.addLog(level, text, throwable)
        } finally {
            uploading.set(false)
        }
    }

    /**
     * Any priority not listed maps to "error", including ERROR itself and higher values such as
     * ASSERT.
     */
    private fun levelName(priority: Int): String = when (priority) {
        Log.VERBOSE -> "verbose"
        Log.DEBUG -> "debug"
        Log.INFO -> "info"
        Log.WARN -> "warn"
        else -> "error"
    }

    private fun format(message: String?, args: Array<out Any?>): String {
        // A null message becomes the text "null", so the printer and the uploader never receive a
        // null string.
        val text = message ?: "null"
        // Without arguments the message is returned unchanged, so a literal percent sign in a
        // plain message is never parsed as a format specifier.
        if (args.isEmpty()) {
            return text
        }
        return try {
            // Locale.US keeps number formatting independent of the device locale, e.g. %.1f of 1.5
            // gives 1.5 rather than 1,5.
            String.format(Locale.US, text, *args)
        } catch (e: java.util.IllegalFormatException) {
            // If the pattern does not fit its arguments, the raw text is returned with the
            // arguments joined by commas, e.g. ("id %d", "x") gives "id %d x", so a bad format
            // never throws out of a log call.
            text + " " + args.joinToString()
        }
    }
}
