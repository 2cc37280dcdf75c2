/*
 * Singleton factory that the module manager uses to build TwilioCallTransport instances, and that
 * reports its transport type and the Twilio Voice SDK version.
 */
package co.lorbemex.android.twilio_call

import android.content.Context
import co.lorbemex.android.modulemanager.common.call.CallAccessTokenFetcher
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransport
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportFactory
import co.lorbemex.android.modulemanager.entrypoints.call.CallTransportListener
import co.lorbemex.android.modulemanager.entrypoints.log.Logger
import com.twilio.voice.Voice

internal object TwilioCallTransportFactory : CallTransportFactory {

    override val transportType = "voip_provider_twilio"
    override val transportVersion: String = Voice.getVersion()

    /**
     * callRef and callType are accepted to fit CallTransportFactory but not passed on. Each call
     * returns a new transport bound to the given call id, listener, token fetcher and logger.
     */
    override fun createCallTransport(
        context: Context,
        callRef: String?,
        callId: Int,
        callType: Int,
        callTransportListener: CallTransportListener,
        callAccessTokenFetcher: CallAccessTokenFetcher,
        logger: Logger,
    ): CallTransport =
        TwilioCallTransport(
            context,
            callId = callId,
            callTransportListener = callTransportListener,
            callAccessTokenFetcher = callAccessTokenFetcher,
            logger = logger,
        )
}
