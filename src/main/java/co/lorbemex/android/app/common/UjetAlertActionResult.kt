package co.lorbemex.android.app.common

/**
 * How the user answered an alert: its primary or secondary button, or dismissing it.
 */
enum class UjetAlertActionResult {
    PRIMARY,
    SECONDARY,
    DISMISS
}
