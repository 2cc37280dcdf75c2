package co.lorbemex.android.extensions

import androidx.activity.ComponentActivity

/**
 * Sends every back press to [callback] while the activity's lifecycle is at least started.
 */
fun ComponentActivity.registerOnBackPressedCallback(callback: () -> Unit) {
    onBackPressedDispatcher.addCallback(this, BackPressedCallback(callback))
}
