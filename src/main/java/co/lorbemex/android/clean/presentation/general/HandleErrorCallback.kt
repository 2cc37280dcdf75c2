package co.lorbemex.android.clean.presentation.general

import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.libs.logger.Logger

/**
 * Told by the company local data source once an error no host handler took has cleared the
 * cached company.
 */
internal class HandleErrorCallback(private val errorHandler: UjetErrorHandler) : LoadDataCallback<Company> {

    override fun onDataLoaded(data: Company) {
    }

    override fun onDataNotAvailable() {
        Logger.d("Cached company cleared by %s", errorHandler.javaClass.simpleName)
    }
}
