/*
 * An immutable, serializable tuple of four values. toString prints them in parentheses, so (1,
 * "a", true, null) gives (1, a, true, null).
 */
package co.lorbemex.android.clean.entity.common

import java.io.Serializable

public data class Quadruple<out A, out B, out C, out D>(
    public val first: A,
    public val second: B,
    public val third: C,
    public val fourth: D
) : Serializable {

    override fun toString(): String = "($first, $second, $third, $fourth)"
}
