/*
 * Holds a read-only set of SDK configuration values that is put together through a fluent Builder.
 * Callers create a Builder and chain setters, each of which changes one builder field and returns
 * the same Builder. Calling build() passes the builder to the private constructor, whose init
 * block copies the builder fields into read-only properties. The built option exposes only
 * getters, so later changes to the builder do not reach options already built, and one builder can
 * build several options. Two setters normalize their input: the log level and the network
 * sensitivity are clamped or replaced rather than rejected.
 */
package co.lorbemex.android

import android.util.Log
import co.lorbemex.android.modulemanager.common.ui.UjetStylesOptions

/**
 * The private constructor means an instance can only come from Builder.build(); the properties
 * below have no initializer and are all assigned in the init block at the bottom of the class.
 */
class UjetOption private constructor(builder: Builder) {
    private val logLevel: Int
    /**
     * Null when no loading spinner drawable was set through the builder; otherwise it is the
     * resource id passed to setLoadingSpinnerDrawableRes, unchanged.
     */
    private val spinnerDrawableRes: Int?
    private val defaultLanguage: String?
    private val cobrowseLicenseKey: String?
    private val cobrowseURL: String?
    private val fallbackPhoneNumber: String?
    private val pstnFallbackSensitivity: Double
    private val uncaughtExceptionHandlerEnabled: Boolean
    private val darkModeEnabled: Boolean
    private val showSingleChannelEnabled: Boolean
    private val autoMinimizeCallView: Boolean
    /**
     * Stored inverted relative to the builder's public setter: setShowAgentIconBorderEnabled(true)
     * leaves this false.
     */
    private val removeAgentIconBorderEnabled: Boolean
    private val staticFontSizeInPickerView: Boolean
    private val hideMediaAttachmentInChat: Boolean
    private val showCsatSkipButton: Boolean
    private val ignoreReadPhoneStatePermission: Boolean
    private val ujetStylesOptions: UjetStylesOptions?
    private val customChatHeaderTitle: String?
    private val blockChatTerminationByEndUser: Boolean
    private val hideStatusBar: Boolean
    private val hideStartNewConversation: Boolean
    /**
     * An Int code rather than a Boolean; setHideDownloadChatTranscript stores any value without
     * validation, and the default is 0.
     */
    private val hideDownloadChatTranscript: Int
    private val disableLandscapeOrientation: Boolean
    private val allowsPushNotifications: Boolean
    private val hideNextAvailability: Boolean
    private val hideStartOver: Boolean

    fun getLogLevel(): Int {
        return logLevel
    }

    fun getDefaultLanguage(): String? {
        return defaultLanguage
    }

    fun getFallbackPhoneNumber(): String? {
        return fallbackPhoneNumber
    }

    fun isUncaughtExceptionHandlerEnabled(): Boolean {
        return uncaughtExceptionHandlerEnabled
    }

    /**
     * Lies within 0.0..1.0 unless NaN was passed to setNetworkSensitivity, because that setter
     * clamps its input; it is 0.0 when the setter was never called, since that is the builder's
     * default.
     */
    fun getPstnFallbackSensitivity(): Double {
        return pstnFallbackSensitivity
    }

    fun isDarkModeEnabled(): Boolean {
        return darkModeEnabled
    }

    fun isShowSingleChannelEnabled(): Boolean {
        return showSingleChannelEnabled
    }

    fun getAutoMinimizeCallView(): Boolean {
        return autoMinimizeCallView
    }

    fun isRemoveAgentIconBorderEnabled(): Boolean {
        return removeAgentIconBorderEnabled
    }

    fun getStaticFontSizeInPickerView(): Boolean {
        return staticFontSizeInPickerView
    }

    fun getHideMediaAttachmentInChat(): Boolean {
        return hideMediaAttachmentInChat
    }

    fun getShowCsatSkipButton(): Boolean {
        return showCsatSkipButton
    }

    fun getIgnoreReadPhoneStatePermission(): Boolean {
        return ignoreReadPhoneStatePermission
    }

    fun getCobrowseLicenseKey(): String? {
        return cobrowseLicenseKey
    }

    fun getCobrowseURL(): String? {
        return cobrowseURL
    }

    fun getUjetStylesOptions(): UjetStylesOptions? {
        return ujetStylesOptions
    }

    fun getCustomChatHeaderTitle(): String? {
        return customChatHeaderTitle
    }

    fun getBlockChatTerminationByEndUser(): Boolean {
        return blockChatTerminationByEndUser
    }

    fun getHideStatusBar(): Boolean {
        return hideStatusBar
    }

    fun getHideStartNewConversation(): Boolean {
        return hideStartNewConversation
    }

    fun getHideDownloadChatTranscript(): Int {
        return hideDownloadChatTranscript
    }

    fun getSpinnerDrawableRes(): Int? {
        return spinnerDrawableRes
    }

    fun getDisableLandscapeOrientation(): Boolean {
        return disableLandscapeOrientation
    }

    fun getAllowsPushNotifications(): Boolean {
        return allowsPushNotifications
    }

    fun getHideNextAvailability(): Boolean {
        return hideNextAvailability
    }

    fun getHideStartOver(): Boolean {
        return hideStartOver
    }

    class Builder {
        /**
         * Defaults to Log.WARN, so building without setLogLevel keeps that level; setLogLevel
         * never stores a value outside VERBOSE..ASSERT.
         */
        internal var logLevel = Log.WARN

        internal var spinnerDrawableRes: Int? = null

        internal var defaultLanguage: String? = null

        internal var cobrowseLicenseKey: String? = null

        internal var cobrowseURL: String? = null

        internal var fallbackPhoneNumber: String? = null

        /**
         * Read by init into pstnFallbackSensitivity. Stays 0.0 if setNetworkSensitivity is never
         * called, because DEFAULT_FALLBACK_SENSITIVITY is substituted only inside that setter.
         */
        internal var networkSensitivity: Double = 0.0

        /**
         * Unlike most flags here, this one and allowsPushNotifications default to true, so they
         * stay on unless switched off explicitly.
         */
        internal var uncaughtExceptionHandlerEnabled = true

        internal var isDarkModeEnabled = false

        internal var isShowSingleChannelEnabled = false

        internal var autoMinimizeCallView = false

        internal var isRemoveAgentIconBorderEnabled = false

        internal var staticFontSizeInPickerView = false

        internal var hideMediaAttachmentInChat = false

        internal var showCsatSkipButton = false

        internal var ignoreReadPhoneStatePermission = false

        internal var ujetStylesOptions: UjetStylesOptions? = null

        internal var customChatHeaderTitle: String? = null

        internal var blockChatTerminationByEndUser = false

        internal var hideStatusBar = false

        internal var hideStartNewConversation = false

        internal var hideDownloadChatTranscript = 0

        internal var disableLandscapeOrientation = false

        internal var allowsPushNotifications = true

        internal var hideNextAvailability = false

        internal var hideStartOver = false

        fun setDefaultLanguage(language: String?): Builder {
            this.defaultLanguage = language
            return this
        }

        /**
         * Takes a non-null String, so once set, the number cannot be reset to null through this
         * builder, whereas the defaultLanguage and customChatHeaderTitle setters accept null.
         */
        fun setFallbackPhoneNumber(fallbackPhoneNumber: String): Builder {
            this.fallbackPhoneNumber = fallbackPhoneNumber
            return this
        }

        /**
         * Negative input falls back to DEFAULT_FALLBACK_SENSITIVITY and values above 1.0 are
         * capped: -0.3 gives 0.85, 0.4 stays 0.4, 1.7 gives 1.0. NaN fails the < 0 test and
         * Math.min returns NaN, so NaN is stored as it is.
         */
        fun setNetworkSensitivity(sensitivity: Double): Builder {
            networkSensitivity =
                if (sensitivity < 0) DEFAULT_FALLBACK_SENSITIVITY else Math.min(sensitivity, 1.0)
            return this
        }

        fun setCobrowseLicenseKey(cobrowseLicenseKey: String): Builder {
            this.cobrowseLicenseKey = cobrowseLicenseKey
            return this
        }

        fun setCobrowseURL(cobrowseURL: String): Builder {
            this.cobrowseURL = cobrowseURL
            return this
        }

        /**
         * Accepts any value from Log.VERBOSE (2) to Log.ASSERT (7) inclusive; anything else
         * becomes Log.ERROR rather than the WARN default. For example, 3 (DEBUG) is kept, while 0
         * or 9 becomes ERROR (6).
         */
        fun setLogLevel(logLevel: Int): Builder {
            if (logLevel in Log.VERBOSE..Log.ASSERT) {
                this.logLevel = logLevel
            } else {
                this.logLevel = Log.ERROR
            }
            return this
        }

        fun setLoadingSpinnerDrawableRes(loadingSpinnerDrawableRes: Int?): Builder {
            this.spinnerDrawableRes = loadingSpinnerDrawableRes
            return this
        }

        fun setUncaughtExceptionHandlerEnabled(enabled: Boolean): Builder {
            this.uncaughtExceptionHandlerEnabled = enabled
            return this
        }

        fun setDarkModeEnabled(enabled: Boolean): Builder {
            this.isDarkModeEnabled = enabled
            return this
        }

        fun setShowSingleChannelEnabled(enabled: Boolean): Builder {
            this.isShowSingleChannelEnabled = enabled
            return this
        }

        fun setAutoMinimizeCallView(enabled: Boolean): Builder {
            this.autoMinimizeCallView = enabled
            return this
        }

        /**
         * Inverts its argument because the builder stores the removal flag, not the show flag;
         * calling it with false sets isRemoveAgentIconBorderEnabled to true.
         */
        fun setShowAgentIconBorderEnabled(showAgentIconBorderEnabled: Boolean): Builder {
            this.isRemoveAgentIconBorderEnabled = !showAgentIconBorderEnabled
            return this
        }

        fun setStaticFontSizeInPickerView(enabled: Boolean): Builder {
            this.staticFontSizeInPickerView = enabled
            return this
        }

        fun setHideMediaAttachmentInChat(enabled: Boolean): Builder {
            this.hideMediaAttachmentInChat = enabled
            return this
        }

        fun setShowCsatSkipButton(enabled: Boolean): Builder {
            this.showCsatSkipButton = enabled
            return this
        }

        /**
         * Stores the reference itself, so the builder and every option built from it share the
         * same UjetStylesOptions object.
         */
        fun setUjetStylesOptions(ujetStylesOptions: UjetStylesOptions): Builder {
            this.ujetStylesOptions = ujetStylesOptions
            return this
        }

        fun setCustomChatHeaderTitle(customChatHeaderTitle: String?): Builder {
            this.customChatHeaderTitle = customChatHeaderTitle
            return this
        }

        fun setBlockChatTerminationByEndUser(enabled: Boolean): Builder {
            this.blockChatTerminationByEndUser = enabled
            return this
        }

        fun setHideStatusBar(enabled: Boolean): Builder {
            this.hideStatusBar = enabled
            return this
        }

        fun setHideStartNewConversation(enabled: Boolean): Builder {
            this.hideStartNewConversation = enabled
            return this
        }

        fun setHideDownloadChatTranscript(type: Int): Builder {
            this.hideDownloadChatTranscript = type
            return this
        }

        fun setIgnoreReadPhoneStatePermission(value: Boolean): Builder {
            this.ignoreReadPhoneStatePermission = value
            return this
        }

        /**
         * Passing true sets disableLandscapeOrientation to true: the argument means disabled,
         * whatever the parameter name suggests.
         */
        fun setLandscapeOrientationDisabled(enabled: Boolean): Builder {
            this.disableLandscapeOrientation = enabled
            return this
        }

        fun setPushNotificationsAllowed(enabled: Boolean): Builder {
            allowsPushNotifications = enabled
            return this
        }

        fun setHideNextAvailability(value: Boolean): Builder {
            this.hideNextAvailability = value
            return this
        }

        fun setHideStartOver(value: Boolean): Builder {
            this.hideStartOver = value
            return this
        }

        /**
         * Can be called more than once; each call returns a new option holding the values the
         * builder's fields have at that moment.
         */
        fun build(): UjetOption {
            return UjetOption(this)
        }
    }

    companion object {
        /**
         * Within this class, only setNetworkSensitivity reads it, as the replacement for negative
         * input; it is not the builder's initial sensitivity.
         */
        const val DEFAULT_FALLBACK_SENSITIVITY = 0.85
    }

    init {
        // Copies each builder field into the property of the same name, except networkSensitivity,
        // which lands in pstnFallbackSensitivity; the copy happens once, when build() runs.
        logLevel = builder.logLevel
        spinnerDrawableRes = builder.spinnerDrawableRes
        defaultLanguage = builder.defaultLanguage
        fallbackPhoneNumber = builder.fallbackPhoneNumber
        pstnFallbackSensitivity = builder.networkSensitivity
        uncaughtExceptionHandlerEnabled = builder.uncaughtExceptionHandlerEnabled
        darkModeEnabled = builder.isDarkModeEnabled
        showSingleChannelEnabled = builder.isShowSingleChannelEnabled
        autoMinimizeCallView = builder.autoMinimizeCallView
        removeAgentIconBorderEnabled = builder.isRemoveAgentIconBorderEnabled
        staticFontSizeInPickerView = builder.staticFontSizeInPickerView
        hideMediaAttachmentInChat = builder.hideMediaAttachmentInChat
        showCsatSkipButton = builder.showCsatSkipButton
        ignoreReadPhoneStatePermission = builder.ignoreReadPhoneStatePermission
        cobrowseLicenseKey = builder.cobrowseLicenseKey
        cobrowseURL = builder.cobrowseURL
        ujetStylesOptions = builder.ujetStylesOptions
        customChatHeaderTitle = builder.customChatHeaderTitle
        blockChatTerminationByEndUser = builder.blockChatTerminationByEndUser
        hideStatusBar = builder.hideStatusBar
        hideStartNewConversation = builder.hideStartNewConversation
        hideDownloadChatTranscript = builder.hideDownloadChatTranscript
        disableLandscapeOrientation = builder.disableLandscapeOrientation
        allowsPushNotifications = builder.allowsPushNotifications
        hideNextAvailability = builder.hideNextAvailability
        hideStartOver = builder.hideStartOver
    }
}
