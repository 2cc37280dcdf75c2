/*
 * Runs the given lambda on every back press; it is created enabled.
 */
package co.lorbemex.android.extensions

import androidx.activity.OnBackPressedCallback

internal class BackPressedCallback(
    private val callback: () -> Unit
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        callback()
    }
}
