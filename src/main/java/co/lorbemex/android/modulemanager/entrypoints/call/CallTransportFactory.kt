package co.lorbemex.android.modulemanager.entrypoints.call

import android.content.Context

import co.lorbemex.android.modulemanager.common.call.CallAccessTokenFetcher
import co.lorbemex.android.modulemanager.entrypoints.log.Logger

/**
 * Entry point of a call module: names its transport and builds one for each call.
 */
interface CallTransportFactory {
    val transportType: String

    val transportVersion: String?

    fun createCallTransport(
        context: Context,
        callRef: String?,
        callId: Int,
        callType: Int,
        callTransportListener: CallTransportListener,
        callAccessTokenFetcher: CallAccessTokenFetcher,
        logger: Logger
    ): CallTransport
}
