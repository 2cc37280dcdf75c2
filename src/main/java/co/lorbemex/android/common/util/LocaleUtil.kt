package co.lorbemex.android.common.util

import android.content.Context
import java.util.Locale

/**
 * Reads and changes the locale the SDK's resources are shown in.
 */
object LocaleUtil {

    @JvmStatic
    fun getCurrentLocale(context: Context): Locale {
        val locales = context.resources.configuration.locales
        return if (locales.isEmpty) Locale.getDefault() else locales[0]
    }

    /**
     * Applies [locale] to the resources of [context].
     */
    @JvmStatic
    fun setLocale(context: Context, locale: Locale) {
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = android.content.res.Configuration(resources.configuration)
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * Applies the locale of [languageCode] (such as "en" or "zh-TW"); nothing for `null`.
     */
    @JvmStatic
    fun setLocale(context: Context, languageCode: String?) {
        languageCode ?: return
        setLocale(context, toLocale(languageCode))
    }

    /**
     * Applies the locale of [localeId] when it differs from the current one.
     *
     * @return `true` when the locale was changed.
     */
    @JvmStatic
    fun updateLocale(context: Context, localeId: String?): Boolean {
        localeId ?: return false
        return updateLocale(context, toLocale(localeId))
    }

    /**
     * Applies [locale] when it differs from the current one.
     *
     * @return `true` when the locale was changed.
     */
    @JvmStatic
    fun updateLocale(context: Context, locale: Locale): Boolean {
        if (getCurrentLocale(context) == locale) {
            return false
        }
        setLocale(context, locale)
        return true
    }

    private fun toLocale(languageCode: String): Locale = Locale.forLanguageTag(languageCode.replace('_', '-'))
}
