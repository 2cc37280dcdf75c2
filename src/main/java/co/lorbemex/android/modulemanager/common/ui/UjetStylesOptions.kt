package co.lorbemex.android.modulemanager.common.ui

import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.common.ui.domain.ChatStyles
import co.lorbemex.android.modulemanager.entrypoints.ui.UjetUI

/**
 * The UjetStylesOptions class allows you to customize various styles of UJET UI
 */
class UjetStylesOptions private constructor(builder: Builder) {
    /**
     * The enum sits in the companion, so outside this class it is named through
     * UjetStylesOptions.Companion.
     */
    companion object {
        enum class QuickReplyButtonsStyle {
            GROUPED,
            INDIVIDUAL
        }
    }

    /**
     * Values are read from the builder once. Later builder calls do not change an instance already
     * built.
     */
    val chatQuickReplyButtonsStyle: QuickReplyButtonsStyle? = builder.chatQuickReplyButtonsStyle
    val chatStyles: ChatStyles? = builder.chatStyles

    /**
     * UjetStylesOptions can only be created by using a UjetStylesOptions.Builder.
     */
    class Builder {
        /**
         * Null means the option was never set.
         */
        internal var chatQuickReplyButtonsStyle: QuickReplyButtonsStyle? = null
        internal var chatStyles: ChatStyles? = null

        /**
         * Set custom style for quick reply buttons in chat
         *
         * @param chatQuickReplyButtonsStyle custom style
         * @return builder
         */
        fun setChatQuickReplyButtonsStyle(chatQuickReplyButtonsStyle: QuickReplyButtonsStyle): Builder {
            this.chatQuickReplyButtonsStyle = chatQuickReplyButtonsStyle
            return this
        }

        /**
         * Override chat styles using custom [ChatStyles].
         * @param chatStyles ChatStyles chat styles
         * @return builder
         */
        fun setChatStyles(chatStyles: ChatStyles): Builder {
            // Both setChatStyles overloads write the same field, so the last call wins.
            this.chatStyles = chatStyles
            return this
        }

        /**
         * Override chat styles using json.
         * @param json style json
         * @return builder
         */
        fun setChatStyles(json: String?): Builder {
            // Parsing goes through the UjetUI entry point, so this overload works only where
            // EntryPointFactory can supply it.
            val ui = EntryPointFactory.provideEntryPoint(UjetUI::class.java)
            chatStyles = json?.let { ui.buildChatStylesFromJson(it) }
            return this
        }

        /**
         * Build an instance of UjetStylesOptions
         * @return an instance of UjetStylesOptions
         */
        fun build(): UjetStylesOptions {
            return UjetStylesOptions(this)
        }
    }
}
