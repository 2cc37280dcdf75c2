package co.lorbemex.android.smartaction

/**
 * Told when the media added for a smart action has been converted and is ready.
 */
interface MediaResultsListener {
    fun onMediaResultsReady()
}
