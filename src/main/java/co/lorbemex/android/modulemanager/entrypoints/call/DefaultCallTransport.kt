/*
 * A no-op CallTransport: every operation only writes one fixed debug message through the supplied
 * Logger, and nothing connects or mutes.
 */
package co.lorbemex.android.modulemanager.entrypoints.call

import co.lorbemex.android.modulemanager.entrypoints.log.Logger

internal class DefaultCallTransport(
    private val logger: Logger
) : CallTransport {

    companion object {
        private const val LOG_MESSAGE =
            "This is a placeholder in case of a missing call transport dependency"
    }

    override fun connect() = logger.d(LOG_MESSAGE)

    override fun disconnect() = logger.d(LOG_MESSAGE)

    /**
     * Logs on every read and always reports Disconnected, so callers that poll state never see a
     * connection.
     */
    override val state: CallTransportState
        get() {
            logger.d(LOG_MESSAGE)
            return CallTransportState.Disconnected
        }

    override fun mute() = logger.d(LOG_MESSAGE)

    override fun unMute() = logger.d(LOG_MESSAGE)
}
