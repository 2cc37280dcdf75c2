/*
 * Once the end user has been fetched, copies it into the chat service's message parser; a null
 * response, end user or parser leaves the parser unchanged.
 */
package co.lorbemex.android.service

import co.lorbemex.android.clean.domain.EmptyUseCaseCallback
import co.lorbemex.android.clean.domain.enduser.usecase.GetEndUser

internal class InitChatMessageParserCallback(private val service: UjetChatService) :
        EmptyUseCaseCallback<GetEndUser.ResponseValue>() {

    override fun onSuccess(response: GetEndUser.ResponseValue?) {
        with (service.messageParser) {
            response?.endUser?.let {
                this?.endUser = it
            }
        }
    }
}
