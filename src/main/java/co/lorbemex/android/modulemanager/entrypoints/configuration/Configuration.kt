/*
 * Defines the settings contract the module reads, covering identity, endpoint, logging, styling,
 * chat and call behaviour, permissions and the PSTN fallback. The companion holds a
 * module-internal default instance to use when no real configuration is supplied. That default
 * uses empty strings, zero numbers, null for every optional value, and false for every flag except
 * one.
 */
package co.lorbemex.android.modulemanager.entrypoints.configuration

import co.lorbemex.android.modulemanager.common.ui.UjetStylesOptions

interface Configuration {
    val companyKey: String
    val companyName: String
    val appIdentifier: String
    val appVersion: String
    val appVersionName: String
    val endpointUrl: String
    val logLevel: Int
    val ujetStyleId: Int
    val isLandscapeOrientationDisabled: Boolean
    val isUncaughtExceptionHandlerEnabled: Boolean
    val isAutoMinimizeCallView: Boolean
    val defaultLanguage: String?
    val spinnerDrawableRes: Int?
    val ujetStylesOptions: UjetStylesOptions?
    val isRemoveAgentIconBorderEnabled: Boolean
    val isHideMediaAttachmentInChat: Boolean
    val isShowCsatSkipButton: Boolean
    val isDarkModeEnabled: Boolean
    val isShowSingleChannelEnabled: Boolean
    val isIgnoreReadPhoneStatePermission: Boolean
    val isPushNotificationsAllowed: Boolean
    val fallbackPhoneNumber: String?
    val pstnFallbackSensitivity: Double
    val staticFontSizeInPickerView: Boolean

    companion object {
        /**
         * Each field is a constant, so this object carries no state and every reader sees the same
         * values. Callers that rely on it get an empty company key and endpoint URL.
         */
        internal val defaultImplementation = object : Configuration {
            override val companyKey = ""
            override val companyName = ""
            override val appIdentifier = ""
            override val appVersion = ""
            override val appVersionName = ""
            override val endpointUrl = ""
            override val logLevel = 0
            override val ujetStyleId = 0
            override val isLandscapeOrientationDisabled = false
            override val isUncaughtExceptionHandlerEnabled = false
            override val isAutoMinimizeCallView = false
            override val defaultLanguage: String? = null
            override val spinnerDrawableRes: Int? = null
            override val ujetStylesOptions: UjetStylesOptions? = null
            override val isRemoveAgentIconBorderEnabled = false
            override val isHideMediaAttachmentInChat = false
            override val isShowCsatSkipButton = false
            override val isDarkModeEnabled = false
            override val isShowSingleChannelEnabled = false
            override val isIgnoreReadPhoneStatePermission = false
            // This is the only flag in the default that is true, so push notifications stay
            // allowed unless a real configuration turns them off.
            override val isPushNotificationsAllowed = true
            override val fallbackPhoneNumber: String? = null
            // Zero sensitivity together with a null fallback number leaves the fallback values at
            // their neutral setting.
            override val pstnFallbackSensitivity = 0.0
            override val staticFontSizeInPickerView = false
        }
    }
}
