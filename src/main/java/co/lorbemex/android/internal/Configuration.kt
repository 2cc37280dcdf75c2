/*
 * Builds the SDK's single Configuration from stored preferences, manifest meta-data, string
 * resources and a UjetOption, stores it in the companion, and then initialises the logger. Because
 * instance is lateinit, load must run before instance, configuration or getInstance are read.
 * Company key, subdomain and company name each try preferences first, then manifest meta-data,
 * then a string resource, and load throws UjetException when all three give nothing. The endpoint
 * URL takes the manifest first, then preferences, then a default built from the subdomain. The
 * remaining fields come straight from the option or from app package info.
 */
package co.lorbemex.android.internal

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import co.lorbemex.android.UjetOption
import co.lorbemex.android.common.UjetException
import co.lorbemex.android.common.util.ApplicationUtil
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.libs.logger.UjetLogger
import co.lorbemex.android.modulemanager.common.ui.UjetStylesOptions
import co.lorbemex.android.ui.UiResourceIds

/**
 * Every value is a read-only property, and nothing here validates them beyond the checks in load.
 */
class Configuration(
    val companyKey: String,
    val companyName: String,
    val endpointUrl: String,
    val fallbackPhoneNumber: String?,
    val logLevel: Int,
    val defaultLanguage: String?,
    @StyleRes val styleRes: Int,
    val appVersionName: String,
    val appVersion: String,
    val uncaughtExceptionHandlerEnabled: Boolean,
    val pstnFallbackSensitivity: Double,
    val darkModeEnabled: Boolean,
    val showSingleChannelEnabled: Boolean,
    val autoMinimizeCallView: Boolean,
    val removeAgentIconBorderEnabled: Boolean,
    val staticFontSizeInPickerView: Boolean,
    val hideMediaAttachmentInChat: Boolean,
    val showCsatSkipButton: Boolean,
    val ignoreReadPhoneStatePermission: Boolean,
    val appIdentifier: String,
    val customChatHeaderTitle: String?,
    val stylesOptions: UjetStylesOptions?,
    val blockChatTerminationByEndUser: Boolean,
    val hideStatusBar: Boolean,
    val hideStartNewConversation: Boolean,
    val hideDownloadChatTranscript: Int,
    @DrawableRes val spinnerDrawableRes: Int?,
    val disableLandscapeOrientation: Boolean,
    val allowsPushNotifications: Boolean,
    val hideNextAvailability: Boolean,
    val hideStartOver: Boolean
) {
    /** No option turns chat history on: the SDK does not fetch it. */
    val historyEnabled: Boolean = false

    companion object {
        /**
         * The JVM name makes the Java getter instance(), so it does not clash with the
         * getInstance() function declared below.
         */
        @get:JvmName("instance")
        lateinit var instance: Configuration

        /**
         * Reading this before load has run throws UninitializedPropertyAccessException, as with
         * instance itself.
         */
        val configuration get() = instance

        @JvmStatic
        fun getInstance(): Configuration = instance

        @Throws(UjetException::class)
        fun load(context: Context, ujetOption: UjetOption): Configuration {
            // Company Key
            val preferences = context.getSharedPreferences("co.lorbemex.android.internal.config", Context.MODE_PRIVATE)
            // An empty string counts as missing, just like null, so a stored empty value falls
            // through to the next source.
            var companyKey = preferences.getString("company_key", null)
            if (companyKey.isNullOrEmpty()) {
                companyKey = ApplicationUtil.getMetaDataString(context, "co.lorbemex.android.companyKey")
            }
            if (companyKey.isNullOrEmpty()) {
                companyKey = ApplicationUtil.getStringByName(context, "ujet_company_key")
            }
            if (companyKey.isNullOrEmpty()) {
                // This is reached only when preferences, meta-data and the string resource all
                // give null or empty.
                throw UjetException("Please put 'co.lorbemex.android.companyKey' in AndroidManifest.xml")
            }

            // Subdomain
            var subdomain = preferences.getString("subdomain", null)
            // The subdomain is required even though it is not stored; it is only used to build the
            // endpoint URL below.
            if (subdomain.isNullOrEmpty()) {
                subdomain = ApplicationUtil.getMetaDataString(context, "co.lorbemex.android.subdomain")
            }
            if (subdomain.isNullOrEmpty()) {
                subdomain = ApplicationUtil.getStringByName(context, "ujet_subdomain")
            }
            if (subdomain.isNullOrEmpty()) {
                throw UjetException("Please put 'co.lorbemex.android.subdomain' in AndroidManifest.xml")
            }

            // Company Name
            var companyName = preferences.getString("company_name", null)
            if (companyName.isNullOrEmpty()) {
                companyName = ApplicationUtil.getMetaDataString(context, "co.lorbemex.android.companyName")
            }
            if (companyName.isNullOrEmpty()) {
                companyName = ApplicationUtil.getStringByName(context, "ujet_company_name")
            }
            if (companyName.isNullOrEmpty()) {
                // This stops loading before any endpoint or option is read, so no instance is
                // created.
                throw UjetException("Please put 'co.lorbemex.android.companyName' in AndroidManifest.xml")
            }

            // API endpoint URL
            var endpointUrl: String? = null
            val endpointUrlFromManifest = ApplicationUtil.getMetaDataString(context, "co.lorbemex.android.companyUrl")
            if (!endpointUrlFromManifest.isNullOrEmpty()) {
                // A manifest URL containing ".vendor." is discarded and rebuilt from the
                // subdomain. Otherwise a trailing slash is ensured, so a value ending "api/v2"
                // becomes "api/v2/".
                endpointUrl = if (endpointUrlFromManifest.contains(".vendor.")) {
                    "https://$subdomain.api.vendor.example/api/v2/"
                } else if (!endpointUrlFromManifest.endsWith("/")) {
                    "$endpointUrlFromManifest/"
                } else {
                    endpointUrlFromManifest
                }
            }

            // Preferences are checked only when the manifest gives nothing, so a manifest URL wins
            // over a stored one, the reverse of the order used for the key, subdomain and name.
            if (endpointUrl.isNullOrEmpty()) {
                endpointUrl = preferences.getString("endpoint_url", null)
                if (endpointUrl.isNullOrEmpty()) {
                    // This is the last fallback; the subdomain is non-empty here because load
                    // threw earlier otherwise.
                    endpointUrl = "https://$subdomain.api.vendor.example/api/v2/"
                }
            }

            // UiResourceIds.style.Ujet is used when no style has been stored.
            val style = preferences.getInt("ujet_style", UiResourceIds.style.Ujet)
            // These values are copied from ujetOption unchanged, with no range or null checks
            // here.
            val logLevel = ujetOption.getLogLevel()
            val defaultLanguage = ujetOption.getDefaultLanguage()
            val fallbackPhoneNumber = ujetOption.getFallbackPhoneNumber()
            val uncaughtExceptionHandlerEnabled = ujetOption.isUncaughtExceptionHandlerEnabled()
            val pstnFallbackSensitivity = ujetOption.getPstnFallbackSensitivity()
            val darkModeEnabled = ujetOption.isDarkModeEnabled()
            val showSingleChannelEnabled = ujetOption.isShowSingleChannelEnabled()
            val autoMinimizeCallView = ujetOption.getAutoMinimizeCallView()
            val removeAgentIconBorderEnabled = ujetOption.isRemoveAgentIconBorderEnabled()
            val staticFontSizeInPickerView = ujetOption.getStaticFontSizeInPickerView()
            val hideMediaAttachmentInChat = ujetOption.getHideMediaAttachmentInChat()
            val showCsatSkipButton = ujetOption.getShowCsatSkipButton()
            val ignoreReadPhoneStatePermission = ujetOption.getIgnoreReadPhoneStatePermission()
            // The application package name is used as the app identifier.
            val appIdentifier = context.applicationContext.packageName
            val customChatHeaderTitle = ujetOption.getCustomChatHeaderTitle()
            val stylesOptions = ujetOption.getUjetStylesOptions()
            val blockChatTerminationByEndUser = ujetOption.getBlockChatTerminationByEndUser()
            val hideStatusBar = ujetOption.getHideStatusBar()
            val hideStartNewConversation = ujetOption.getHideStartNewConversation()
            val hideDownloadChatTranscript = ujetOption.getHideDownloadChatTranscript()
            val spinnerDrawableRes = ujetOption.getSpinnerDrawableRes()
            val disableLandscapeOrientation = ujetOption.getDisableLandscapeOrientation()
            val allowsPushNotifications = ujetOption.getAllowsPushNotifications()
            val hideNextAvailability = ujetOption.getHideNextAvailability()
            val hideStartOver = ujetOption.getHideStartOver()
            val appVersionName = ApplicationUtil.getVersionName(context)
            val appVersion = ApplicationUtil.getVersionWithCode(context)

            // Each load replaces instance, and callers holding the earlier object keep its old
            // values. Assignment happens before Logger.init below, so anything reached during
            // logger setup that reads instance sees the new object.
            instance = Configuration(
                companyKey,
                companyName,
                endpointUrl,
                fallbackPhoneNumber,
                logLevel,
                defaultLanguage,
                style,
                appVersionName,
                appVersion,
                uncaughtExceptionHandlerEnabled,
                pstnFallbackSensitivity,
                darkModeEnabled,
                showSingleChannelEnabled,
                autoMinimizeCallView,
                removeAgentIconBorderEnabled,
                staticFontSizeInPickerView,
                hideMediaAttachmentInChat,
                showCsatSkipButton,
                ignoreReadPhoneStatePermission,
                appIdentifier,
                customChatHeaderTitle,
                stylesOptions,
                blockChatTerminationByEndUser,
                hideStatusBar,
                hideStartNewConversation,
                hideDownloadChatTranscript,
                spinnerDrawableRes,
                disableLandscapeOrientation,
                allowsPushNotifications,
                hideNextAvailability,
                hideStartOver
            )

            // LocalRepository should be initialized before Logger
            Logger.init(
                UjetLogger(
                    context,
                    Injection.provideConfiguration(),
                    Injection.provideAppExecutors(),
                    Injection.provideLocalRepository(context)
                )
            )

            // Returns the same object just stored in instance.
            return instance
        }
    }
}
