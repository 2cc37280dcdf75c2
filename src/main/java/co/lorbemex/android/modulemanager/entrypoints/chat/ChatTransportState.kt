/*
 * The four connection states a chat transport reports through its state property.
 */
package co.lorbemex.android.modulemanager.entrypoints.chat

enum class ChatTransportState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
