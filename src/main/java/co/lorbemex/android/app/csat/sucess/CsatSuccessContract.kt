/*
 * View of the success dialog; its one call closes it.
 */
package co.lorbemex.android.app.csat.sucess

interface CsatSuccessContract {
    interface View {
        fun close()
    }
}
