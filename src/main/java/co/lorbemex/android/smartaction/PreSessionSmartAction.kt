package co.lorbemex.android.smartaction

import co.lorbemex.android.commons.libs.uson.SerializedName

/**
 * Abstract base class for presession smart action
 */
abstract class PreSessionSmartAction : SmartAction() {

    /**
     * Returns the pre-session smart action label
     */
    abstract val label: String?

    /**
     * Returns if the pre-session smart action is available
     */
    abstract val isAvailable: Boolean

    /**
     * Refresh with new data
     */
    abstract fun refresh()

    /**
     * Performs the behavior of this pre-session smart action
     */
    abstract fun performAction()

    /**
     * Performs the behavior of this pre-session smart action with input
     */
    abstract fun performActionWith(input: String)

    /**
     * Each property is filled from the JSON key named in its annotation, so renaming the Kotlin
     * property does not change the wire format.
     */
    @SerializedName("enabled")
    var isEnabled = false

    @SerializedName("completed")
    var isCompleted = false

    @SerializedName("title")
    var title: String? = null

    @SerializedName("description")
    var description: String? = null
}
