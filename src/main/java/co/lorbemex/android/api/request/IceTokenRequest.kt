/*
 * Builds "voip_providers" from the transportType of each given call transport factory, in list
 * order; an empty list yields an empty array.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportFactory

class IceTokenRequest(callTransportFactories: ArrayList<CallTransportFactory>) {
    @SerializedName("voip_providers")
    private val voipProviders: Array<String>

    init {
        voipProviders = callTransportFactories.map { it.transportType }.toTypedArray()
    }
}
