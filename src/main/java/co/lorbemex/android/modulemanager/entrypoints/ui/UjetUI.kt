/*
 * Builds optional chat styling from JSON. The default implementation ignores its input and always
 * returns null, meaning no styles.
 */
package co.lorbemex.android.modulemanager.entrypoints.ui

import co.lorbemex.android.modulemanager.common.ui.domain.ChatStyles

interface UjetUI {

    /**
     * Creates [ChatStyles] from JSON string representation, or returns null.
     */
    fun buildChatStylesFromJson(json: String): ChatStyles?

    companion object {
        val defaultImplementation = object : UjetUI {
            override fun buildChatStylesFromJson(json: String): ChatStyles? {
                return null
            }
        }
    }

}
