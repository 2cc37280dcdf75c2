package co.lorbemex.android.ui.extensions

import android.view.View

/**
 * Utility extension function to simplify switching between either of two
 * potential [View] visibility values depending on a provided [Boolean] value.
 *
 * Example usage:
 *
 * To change visibility to [View.VISIBLE] if true or [View.INVISIBLE] if false:
 * ```
 * view.setVisibility(someCondition, View.VISIBLE, View.INVISIBLE)
 * ```
 */
internal fun View.setVisibility(condition: Boolean, whenTrue: Int, whenFalse: Int) {
    // Both arguments should be View visibility constants (VISIBLE, INVISIBLE or GONE), because the
    // chosen one is assigned unchanged.
    visibility = if (condition) whenTrue else whenFalse
}
