/*
 * View of the retry screen: success, closing, loading indicator.
 */
package co.lorbemex.android.app.csat.retry

interface CsatRetryContract {
    interface View {
        fun showSuccess()

        fun close()

        fun setLoading(loading: Boolean)
    }
}
