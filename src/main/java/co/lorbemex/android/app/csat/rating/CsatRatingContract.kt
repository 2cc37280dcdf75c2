/*
 * Callbacks a rating screen offers: activity check, loading, error, success.
 */
package co.lorbemex.android.app.csat.rating

interface CsatRatingContract {
    interface View {
        fun isActive(): Boolean

        fun setLoading(loading: Boolean)

        fun showError()

        fun showSuccess()
    }
}
