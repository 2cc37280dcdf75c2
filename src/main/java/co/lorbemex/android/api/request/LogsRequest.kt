/*
 * Packs log entities for upload. The same init sets "num_of_logs" from the list size and maps each
 * entity's log data, so the count always matches the entries.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.common.log.UjetLogEntity
import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.commons.libs.uson.Uson
import java.io.Serializable

class LogsRequest(logsData: List<UjetLogEntity>) : Serializable {
    @SerializedName("num_of_logs")
    private val logsCount: Int

    @SerializedName("logs")
    private val logs: List<Map<String, Any>>

    init {
        logsCount = logsData.size
        logs = logsData.map { it.getLogData() }
    }

    /**
     * Serializes through the single Uson instance held in the companion object.
     */
    fun toJson(): String = uson.serialize(this)

    companion object {
        @JvmField
        val uson: Uson = Uson.getInstance()
    }
}
