/*
 * Implements CheckInApi on ApiManager. Each action posts its action name through postCheckIn with
 * a CheckInActionCallback, and fetchChat goes through getChat. Only rejoin sets isRejoin, so only
 * a rejoin can yield AfterHours on a 409.
 */
package co.lorbemex.android.service.chat.checkin

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.data.model.Chat

internal class CheckInApiAdapter(private val apiManager: ApiManager) : CheckInApi {

    override fun exitChat(chatId: Int, callback: (CheckInActionResult) -> Unit) {
        apiManager.postCheckIn(chatId, "exit", CheckInActionCallback(callback, false))
    }

    override fun rejoinChat(chatId: Int, callback: (CheckInActionResult) -> Unit) {
        apiManager.postCheckIn(chatId, "rejoin", CheckInActionCallback(callback, true))
    }

    override fun confirmChat(chatId: Int, callback: (CheckInActionResult) -> Unit) {
        apiManager.postCheckIn(chatId, "confirm", CheckInActionCallback(callback, false))
    }

    override fun fetchChat(chatId: Int, callback: (Chat?) -> Unit) {
        apiManager.getChat(chatId, CheckInFetchChatCallback(callback))
    }

}
