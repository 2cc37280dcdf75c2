/*
 * Turns the backend's list of enabled VoIP providers into one call on the VoipProviderCallback. A
 * 200 response with a body is matched against the transport types of the CallTransportFactory
 * entry points. The first shared type is stored in the factory's preferences, and its factory goes
 * to onProviderSelected. A missing body, any other status or a failed request ends in
 * onProviderListFailed; no matching factory ends in onNoProviderAvailable.
 */
package co.lorbemex.android.service.call

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.libs.logger.Logger
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportFactory
import java.net.HttpURLConnection

internal class GetAvailableVoipProviderCallback(
    private val callback: CallFactory.VoipProviderCallback,
    private val callFactory: CallFactory
) : ApiCallback<Array<String>> {

    override fun onFailure(httpRequest: HttpRequest, throwable: Throwable) {
        callback.onProviderListFailed()
    }

    override fun onResponse(httpRequest: HttpRequest, response: ApiResponse<Array<String>>) {
        when (response.statusCode) {
            HttpURLConnection.HTTP_OK -> {
                val voipListInBackend = response.body
                if (voipListInBackend == null) {
                    Logger.w("Failed to parse VoIP list body")
                    callback.onProviderListFailed()
                    return
                }

                val voipListInApp = EntryPointFactory.provideEntryPoints(CallTransportFactory::class.java)
                    .map { factory -> factory.transportType }
                    .toTypedArray()

                /**
                 * Choose the first VoIP provider supported by both the backend and the SDK app
                 */
                val uniqueVoipList = voipListInBackend.intersect(voipListInApp.toSet()).firstOrNull()
                // intersect keeps the backend's order, so the backend's ranking wins: backend [b,
                // a] with app [a, b] picks b. The result is stored even when it is null.
                callFactory.preferences.preferredVoipProvider = uniqueVoipList

                val provider: CallTransportFactory? = EntryPointFactory.provideEntryPoints(CallTransportFactory::class.java)
                    .firstOrNull { it.transportType == uniqueVoipList }

                // Reached when no entry point has the chosen transport type.
                if (null == provider) {
                    Logger.w("No VoIP provider available")
                    callback.onNoProviderAvailable()
                    return
                }

                if (callFactory.preferences.preferredVoipProvider == "voip_provider_nexmo") {
                }

                callback.onProviderSelected(provider)
            }
            else -> {
                Logger.w("Couldn't get enabled VoIP providers")
                callback.onProviderListFailed()
            }
        }
    }
}
