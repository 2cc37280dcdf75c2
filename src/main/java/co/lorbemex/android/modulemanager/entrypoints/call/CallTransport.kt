package co.lorbemex.android.modulemanager.entrypoints.call

/**
 * The audio connection of a VoIP call.
 */
interface CallTransport {
    fun connect()

    fun disconnect()

    val state: CallTransportState

    fun mute()

    fun unMute()
}
