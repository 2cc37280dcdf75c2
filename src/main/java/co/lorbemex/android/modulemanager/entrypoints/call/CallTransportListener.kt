/*
 * Callback a call transport uses to report each change of its state.
 */
package co.lorbemex.android.modulemanager.entrypoints.call

interface CallTransportListener {
    fun onTransportStateChanged(state: CallTransportState)
}
