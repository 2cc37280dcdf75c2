/*
 * A factory that names its transport "default_call" with version "N/A" and always builds the
 * logging-only DefaultCallTransport.
 */
package co.lorbemex.android.modulemanager.entrypoints.call

import android.content.Context

import co.lorbemex.android.modulemanager.common.call.CallAccessTokenFetcher
import co.lorbemex.android.modulemanager.entrypoints.log.Logger

internal object DefaultCallTransportFactory : CallTransportFactory {

    override val transportType: String
        get() = "default_call"

    override val transportVersion: String?
        get() = "N/A"

    /**
     * All arguments except logger are ignored, so the call id and attempt counts have no effect,
     * and each call returns a new instance.
     */
    override fun createCallTransport(
        context: Context,
        callId: String?,
        attempt: Int,
        maxAttempts: Int,
        callTransportListener: CallTransportListener,
        callAccessTokenFetcher: CallAccessTokenFetcher,
        logger: Logger
    ) = DefaultCallTransport(logger)
}
