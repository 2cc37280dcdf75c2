/*
 * Carries a call status change, with an optional failure reason and details, inside a nested
 * "call" object. The typed constructors turn status and reason into their value strings. The
 * no-argument constructors leave every field null.
 */
package co.lorbemex.android.api.request

import co.lorbemex.android.commons.libs.uson.SerializedName
import co.lorbemex.android.data.constant.CallFailReason
import co.lorbemex.android.data.constant.CallStatus

/**
 * Class used to update call status.
 */
class CallUpdateRequest {

    constructor()

    constructor(status: CallStatus, failReason: CallFailReason?, failDetails: String?) {
        call = Call(status, failReason, failDetails)
    }

    @SerializedName("call")
    private var call: Call? = null

    class Call {

        constructor()

        constructor(status: CallStatus, failReason: CallFailReason?, failDetails: String?) {
            this.status = status.value
            // A null reason stays null rather than being turned into a string.
            this.failReason = failReason?.value
            this.failDetails = failDetails
        }

        @SerializedName("status")
        private var status: String? = null
        @SerializedName("fail_reason")
        private var failReason: String? = null
        @SerializedName("fail_details")
        private var failDetails: String? = null
    }
}
