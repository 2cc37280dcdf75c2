/*
 * Adapts the API client's callback for a menu request into a LoadDataCallback. onResponse wraps
 * the body in a MenuRoot only for a 200 with a non-null array. Every other response, and every
 * transport failure, is logged and reported as no data. The target callback may be null, in which
 * case the outcome is only logged.
 */
package co.lorbemex.android.clean.data.menu.source

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.ApiResponse
import co.lorbemex.android.api.lib.HttpRequest
import co.lorbemex.android.clean.domain.LoadDataCallback
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.clean.entity.menu.MenuRoot
import co.lorbemex.android.libs.logger.Logger

/**
 * Hands the menus the server answered to [callback]; anything but a 200 with a body is reported
 * as no data.
 */
internal class MenuRemoteDataSourceCallback(private val callback: LoadDataCallback<MenuRoot>?) :
    ApiCallback<Array<Menu>> {

    override fun onResponse(request: HttpRequest, response: ApiResponse<Array<Menu>>) {
        val menus = response.body
        // A 200 with a null body falls to the else branch and is logged like a bad status.
        if (response.statusCode == 200 && menus != null) {
            callback?.onDataLoaded(MenuRoot(menus))
        } else {
            Logger.logFormatted("Not expected response code: %d, message: %s", response.statusCode, response.message)
            callback?.onDataNotAvailable()
        }
    }

    override fun onFailure(request: HttpRequest, throwable: Throwable) {
        Logger.logThrowable(throwable, "Failed to get the menus from the server")
        callback?.onDataNotAvailable()
    }
}
