/*
 * Passes the GetPhoneNumber result to requestAuthToken, with the number on success and null on
 * error. Either way the token request goes ahead with the same seq, signed token and end user.
 */
package co.lorbemex.android.api.lib

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.device.usecase.GetPhoneNumber
import co.lorbemex.android.clean.entity.device.PhoneNumber
import co.lorbemex.android.clean.entity.enduser.EndUser

internal class OnRequestTokenCallback(private val authenticator: Authenticator,
    private val sequence: Int, private val token: String, private val endUser: EndUser)
    : UseCase.UseCaseCallback<GetPhoneNumber.ResponseValue> {

    override fun onSuccess(response: GetPhoneNumber.ResponseValue) {
        val phoneNumber: PhoneNumber = response.phoneNumber
        this.authenticator.requestAuthToken(this.sequence, token, endUser, phoneNumber.number)
    }

    override fun onError() {
        this.authenticator.requestAuthToken(this.sequence, token, endUser, null)
    }
}
