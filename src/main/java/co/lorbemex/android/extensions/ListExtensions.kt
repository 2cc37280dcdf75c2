package co.lorbemex.android.extensions

/**
 * A null condition counts as false, and null values are never added.
 */
fun ArrayList<Any>.addIfTrue(condition: Boolean?, value: Any?) = this.apply {
    if (condition == true && value != null) {
        add(value)
    }
}
