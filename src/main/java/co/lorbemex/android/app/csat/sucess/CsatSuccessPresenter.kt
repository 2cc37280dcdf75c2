package co.lorbemex.android.app.csat.sucess

import android.os.Handler
import android.os.Looper
import co.lorbemex.android.internal.Configuration

/**
 * The thank-you dialog cannot be cancelled; without a close button it closes itself after a short
 * while.
 */
internal class CsatSuccessPresenter(
    private val view: CsatSuccessContract.View,
    private val configuration: Configuration
) {

    private val handler = Handler(Looper.getMainLooper())

    fun start() {
        if (!configuration.showCsatSkipButton) {
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ view.close() }, CLOSE_DELAY_MS)
        }
    }

    companion object {
        private const val CLOSE_DELAY_MS = 3000L
    }
}
