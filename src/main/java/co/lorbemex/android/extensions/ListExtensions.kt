/*
 * Appends value only when condition is exactly true and value is non-null.
 */
package co.lorbemex.android.extensions

fun <T> MutableList<T>.addIfTrue(condition: Boolean?, value: T?) = this.apply {
    if (condition == true && value != null) {
        add(value)
    }
}
