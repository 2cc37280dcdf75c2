package co.lorbemex.android.common.util

import android.util.Patterns
import java.io.PrintWriter
import java.io.StringWriter

/**
 * String checks and conversions.
 */
object StringUtil {

    @JvmStatic
    fun isValidEmail(email: CharSequence?): Boolean =
        !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * @return `true` when [text] has a character other than whitespace.
     */
    @JvmStatic
    fun hasText(text: CharSequence?): Boolean = !text.isNullOrBlank()

    /**
     * @return the stack trace of [throwable], or `null` for none.
     */
    @JvmStatic
    fun throwableToString(throwable: Throwable?): String? {
        throwable ?: return null
        val writer = StringWriter()
        throwable.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
