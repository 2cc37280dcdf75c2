/*
 * Categories of failure carried by the Error and Failed call states.
 */
package co.lorbemex.android.modulemanager.entrypoints.call

enum class FailureReason {
    GENERIC_FAILURE,
    CONNECTION_FAILURE,
    TRANSPORT_FAILURE,
    UNKNOWN_FAILURE,
}
