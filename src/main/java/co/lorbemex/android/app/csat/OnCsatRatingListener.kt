package co.lorbemex.android.app.csat

/**
 * Implemented by the activity hosting the CSAT dialogs; told when each dialog is closed.
 */
interface OnCsatRatingListener {
    fun onRetryClosed()

    fun onSuccessClosed()
}
