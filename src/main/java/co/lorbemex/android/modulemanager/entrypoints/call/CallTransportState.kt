/*
 * Sealed set of call connection states; Error and Failed carry a FailureReason, while the other
 * three states are singletons without data.
 */
package co.lorbemex.android.modulemanager.entrypoints.call

sealed class CallTransportState {
    object Connected : CallTransportState()
    data class Error(val failureReason: FailureReason) : CallTransportState()
    object Disconnected : CallTransportState()
    data class Failed(val failureReason: FailureReason) : CallTransportState()
    object Connecting : CallTransportState()
}
