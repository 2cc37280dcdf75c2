/*
 * Holds a pre-session text action whose text and timestamps are cached in a JSON file under the
 * serialized names. refresh reloads the state through SmartActionManager, performAction clears the
 * cache, and performActionWith records the notification time that makes it available.
 */
package co.lorbemex.android.smartaction.presession

import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.smartaction.PreSessionSmartAction
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.manager.SmartActionManager

class TextPreSessionSmartAction(private val cacheFilePath: String = FILE_NAME) : PreSessionSmartAction() {
    @SerializedName("text")
    var text: String = ""

    @SerializedName("notified_at")
    var notifiedAt: String? = null
        private set

    @SerializedName("ended_at")
    var endedAt: String? = null

    @SerializedName("status")
    var status: String? = null

    override fun performAction() {
        // No media list applies to text, so null is passed.
        SmartActionManager.clearSmartActionCache(this, cacheFilePath, null)
    }

    override fun refresh() {
        val psa = SmartActionManager.loadSmartActionOrNull(
            TextPreSessionSmartAction::class.java, this, cacheFilePath
        )
        // A missing cache resets text to an empty string rather than null.
        text = psa?.text ?: ""
        notifiedAt = psa?.notifiedAt
        endedAt = psa?.endedAt
        status = psa?.status
    }

    override fun performActionWith(notifiedTime: String) {
        notifiedAt = notifiedTime
    }

    override fun getType(): SmartActionType =
        SmartActionType.TEXT

    override val label: String
        get() = cacheFilePath

    /**
     * Available only once a non-empty notification time is recorded.
     */
    override val isAvailable: Boolean
        get() = notifiedAt?.isNotEmpty() == true

    private companion object {
        /**
         * Cache file used when no path is given.
         */
        const val FILE_NAME = "attachTextCache.json"
    }
}
