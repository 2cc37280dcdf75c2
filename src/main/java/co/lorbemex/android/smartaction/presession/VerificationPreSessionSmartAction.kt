/*
 * Holds a pre-session verification action whose verified flag, timestamps and status are cached in
 * a JSON file. refresh reloads the state through SmartActionManager, performAction clears the
 * cache, and performActionWith records the notification time. markVerified is the only outside way
 * to set the flag.
 */
package co.lorbemex.android.smartaction.presession

import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.smartaction.PreSessionSmartAction
import co.lorbemex.android.smartaction.data.SmartActionType
import co.lorbemex.android.smartaction.manager.SmartActionManager

class VerificationPreSessionSmartAction(private val cacheFilePath: String = FILE_NAME) : PreSessionSmartAction() {
    /**
     * Changed only by markVerified and refresh.
     */
    @SerializedName("verified")
    var isVerified: Boolean = false
        private set

    @SerializedName("notified_at")
    var notifiedAt: String? = null
        private set

    @SerializedName("ended_at")
    var endedAt: String? = null

    @SerializedName("status")
    var status: String? = null

    override fun performAction() {
        SmartActionManager.clearSmartActionCache(this, cacheFilePath, null)
    }

    override fun refresh() {
        val psa = SmartActionManager.loadSmartActionOrNull(
            VerificationPreSessionSmartAction::class.java, this, cacheFilePath
        )
        // The comparison == true turns a missing cache into false.
        isVerified = psa?.isVerified == true
        notifiedAt = psa?.notifiedAt
        endedAt = psa?.endedAt
        status = psa?.status
    }

    /**
     * Called by SmartActionResultsDelegate.completeAction when a verification finishes.
     */
    fun markVerified() {
        isVerified = true
    }

    override fun performActionWith(notifiedTime: String) {
        notifiedAt = notifiedTime
    }

    override fun getType(): SmartActionType =
        SmartActionType.VERIFICATION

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
        const val FILE_NAME = "verificationCache.json"
    }
}
