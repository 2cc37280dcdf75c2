package co.lorbemex.android.configurator

import co.lorbemex.android.common.log.LoggerImpl
import co.lorbemex.android.modulemanager.Configurable
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.common.ui.UjetStylesOptions
import co.lorbemex.android.modulemanager.entrypoints.configuration.Configuration
import co.lorbemex.android.modulemanager.entrypoints.log.Logger
import co.lorbemex.android.internal.Configuration as InternalConfiguration

class UjetConfigurator : Configurable {

    override fun configure(configurationsMap: Map<String, Any>) {
        // Each getter reads InternalConfiguration.getInstance() when it is called, so callers see
        // current values rather than a snapshot taken at registration. configurationsMap plays no
        // part in this.
        EntryPointFactory.registerEntryPoint(Configuration::class.java, object : Configuration {
            override fun getAppIdentifier(): String {
                return InternalConfiguration.getInstance().appIdentifier
            }

            override fun getAppVersion(): String {
                return InternalConfiguration.getInstance().appVersion
            }

            override fun getAppVersionName(): String {
                return InternalConfiguration.getInstance().appVersionName
            }

            override fun getCompanyKey(): String {
                return InternalConfiguration.getInstance().companyKey
            }

            override fun getCompanyName(): String {
                return InternalConfiguration.getInstance().companyName
            }

            override fun getDefaultLanguage(): String {
                return InternalConfiguration.getInstance().defaultLanguage
            }

            override fun getEndpointUrl(): String {
                return InternalConfiguration.getInstance().endpointUrl
            }

            override fun getFallbackPhoneNumber(): String {
                return InternalConfiguration.getInstance().fallbackPhoneNumber
            }

            override fun getLogLevel(): Int {
                return InternalConfiguration.getInstance().logLevel
            }

            override fun getPstnFallbackSensitivity(): Double {
                return InternalConfiguration.getInstance().pstnFallbackSensitivity
            }

            // This is the only getter declared nullable, so callers must handle a missing spinner
            // drawable.
            override fun getSpinnerDrawableRes(): Int?{
                return InternalConfiguration.getInstance().spinnerDrawableRes
            }

            override fun getStaticFontSizeInPickerView(): Boolean {
                return InternalConfiguration.getInstance().staticFontSizeInPickerView
            }

            // The style id comes from styleRes, and several getters below map to fields with
            // different names. Check the field when changing a getter.
            override fun getUjetStyleId(): Int {
                return InternalConfiguration.getInstance().styleRes
            }

            override fun getUjetStylesOptions(): UjetStylesOptions {
                return InternalConfiguration.getInstance().stylesOptions
            }

            override fun isAutoMinimizeCallView(): Boolean {
                return InternalConfiguration.getInstance().autoMinimizeCallView
            }

            override fun isDarkModeEnabled(): Boolean {
                return InternalConfiguration.getInstance().darkModeEnabled
            }

            override fun isHideMediaAttachmentInChat(): Boolean {
                return InternalConfiguration.getInstance().hideMediaAttachmentInChat
            }

            override fun isIgnoreReadPhoneStatePermission(): Boolean {
                return InternalConfiguration.getInstance().ignoreReadPhoneStatePermission
            }

            // The field is disableLandscapeOrientation; its value is returned as is.
            override fun isLandscapeOrientationDisabled(): Boolean {
                return InternalConfiguration.getInstance().disableLandscapeOrientation
            }

            override fun isPushNotificationsAllowed(): Boolean {
                return InternalConfiguration.getInstance().allowsPushNotifications
            }

            override fun isRemoveAgentIconBorderEnabled(): Boolean {
                return InternalConfiguration.getInstance().removeAgentIconBorderEnabled
            }

            override fun isShowCsatSkipButton(): Boolean {
                return InternalConfiguration.getInstance().showCsatSkipButton
            }

            override fun isShowSingleChannelEnabled(): Boolean {
                return InternalConfiguration.getInstance().showSingleChannelEnabled
            }

            override fun isUncaughtExceptionHandlerEnabled(): Boolean {
                return InternalConfiguration.getInstance().uncaughtExceptionHandlerEnabled
            }

        })
        // The LoggerImpl object itself is registered, so every lookup shares one logger.
        EntryPointFactory.registerEntryPoint(Logger::class.java, LoggerImpl)
    }

}
