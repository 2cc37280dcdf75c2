/*
 * Registers two entry points when configured: a Configuration object and the shared LoggerImpl for
 * Logger. The Configuration object stores no values of its own; each getter reads
 * InternalConfiguration.getInstance() when accessed. Callers therefore see whatever the internal
 * instance holds at that moment, not a snapshot taken when configure ran. The only logic is the
 * mapping of entry-point names to internal property names.
 */
package co.lorbemex.android.configurator

import co.lorbemex.android.common.log.LoggerImpl
import co.lorbemex.android.modulemanager.Configurable
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.common.ui.UjetStylesOptions
import co.lorbemex.android.modulemanager.entrypoints.configuration.Configuration
import co.lorbemex.android.modulemanager.entrypoints.log.Logger
import co.lorbemex.android.internal.Configuration as InternalConfiguration

class UjetConfigurator : Configurable {

    override fun configure(configurationsMap: Map<String, Any?>) {
        // The anonymous object holds no state, so it stays valid even if the internal instance
        // changes after registration.
        EntryPointFactory.registerEntryPoint(Configuration::class.java, object : Configuration {
            override val appIdentifier: String
                get() = InternalConfiguration.getInstance().appIdentifier

            override val appVersion: String
                get() = InternalConfiguration.getInstance().appVersion

            override val appVersionName: String
                get() = InternalConfiguration.getInstance().appVersionName

            override val companyKey: String
                get() = InternalConfiguration.getInstance().companyKey

            override val companyName: String
                get() = InternalConfiguration.getInstance().companyName

            override val defaultLanguage: String?
                get() = InternalConfiguration.getInstance().defaultLanguage

            override val endpointUrl: String
                get() = InternalConfiguration.getInstance().endpointUrl

            override val fallbackPhoneNumber: String?
                get() = InternalConfiguration.getInstance().fallbackPhoneNumber

            override val logLevel: Int
                get() = InternalConfiguration.getInstance().logLevel

            override val pstnFallbackSensitivity: Double
                get() = InternalConfiguration.getInstance().pstnFallbackSensitivity

            override val spinnerDrawableRes: Int?
                get() = InternalConfiguration.getInstance().spinnerDrawableRes

            override val staticFontSizeInPickerView: Boolean
                get() = InternalConfiguration.getInstance().staticFontSizeInPickerView

            // Names differ between the two interfaces: ujetStyleId reads styleRes, and
            // ujetStylesOptions reads stylesOptions.
            override val ujetStyleId: Int
                get() = InternalConfiguration.getInstance().styleRes

            override val ujetStylesOptions: UjetStylesOptions?
                get() = InternalConfiguration.getInstance().stylesOptions

            // From here on, the entry point's is-prefixed names map to internal names without the
            // prefix. Some also change wording, such as disableLandscapeOrientation and
            // allowsPushNotifications, so check each pairing when adding a property.
            override val isAutoMinimizeCallView: Boolean
                get() = InternalConfiguration.getInstance().autoMinimizeCallView

            override val isDarkModeEnabled: Boolean
                get() = InternalConfiguration.getInstance().darkModeEnabled

            override val isHideMediaAttachmentInChat: Boolean
                get() = InternalConfiguration.getInstance().hideMediaAttachmentInChat

            override val isIgnoreReadPhoneStatePermission: Boolean
                get() = InternalConfiguration.getInstance().ignoreReadPhoneStatePermission

            override val isLandscapeOrientationDisabled: Boolean
                get() = InternalConfiguration.getInstance().disableLandscapeOrientation

            override val isPushNotificationsAllowed: Boolean
                get() = InternalConfiguration.getInstance().allowsPushNotifications

            override val isRemoveAgentIconBorderEnabled: Boolean
                get() = InternalConfiguration.getInstance().removeAgentIconBorderEnabled

            override val isShowCsatSkipButton: Boolean
                get() = InternalConfiguration.getInstance().showCsatSkipButton

            override val isShowSingleChannelEnabled: Boolean
                get() = InternalConfiguration.getInstance().showSingleChannelEnabled

            override val isUncaughtExceptionHandlerEnabled: Boolean
                get() = InternalConfiguration.getInstance().uncaughtExceptionHandlerEnabled

        })
        // The Logger entry point is registered after Configuration, and both registrations happen
        // on every call to configure.
        EntryPointFactory.registerEntryPoint(Logger::class.java, LoggerImpl)
    }

}
