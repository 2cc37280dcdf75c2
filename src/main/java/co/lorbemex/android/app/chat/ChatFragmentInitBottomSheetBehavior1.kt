/*
 * Suspends for 2000 ms, then sets the fragment's isBottomSheetHidden to false inside the caller's
 * coroutine.
 */
package co.lorbemex.android.app.chat

import kotlinx.coroutines.delay

internal class ChatFragmentInitBottomSheetBehavior1 internal constructor(
    private val fragment: ChatFragment
) {

    suspend fun hideAfterDelay() {
        delay(2000)
        fragment.isBottomSheetHidden = false
    }
}
