/*
 * Check-in operations on a chat addressed by id. Three actions report a CheckInActionResult
 * through a callback, and fetchChat reports the chat or null.
 */
package co.lorbemex.android.service.chat.checkin

import co.lorbemex.android.data.model.Chat

interface CheckInApi {

    fun exitChat(chatId: Int, callback: (CheckInActionResult) -> Unit)

    fun rejoinChat(chatId: Int, callback: (CheckInActionResult) -> Unit)

    fun confirmChat(chatId: Int, callback: (CheckInActionResult) -> Unit)

    fun fetchChat(chatId: Int, callback: (Chat?) -> Unit)
}
