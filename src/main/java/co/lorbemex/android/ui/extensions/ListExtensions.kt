/*
 * Chainable list helper that appends an element only when it is non-null.
 */
package co.lorbemex.android.ui.extensions

internal fun <E> MutableList<E>.addNotNull(element: E?): MutableList<E> {
    if (element != null) {
        add(element)
    }
    return this
}
