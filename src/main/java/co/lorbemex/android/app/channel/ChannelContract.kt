package co.lorbemex.android.app.channel

import android.os.Bundle
import co.lorbemex.android.app.loadingstate.ChannelType
import co.lorbemex.android.clean.entity.menu.channel.Channel
import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

/**
 * Contract of the channel list of the selected menu.
 */
internal interface ChannelContract {

    interface View : BaseView {
        fun showChannels(
            enabledChannels: ArrayList<Channel>, callOnlyMobile: Boolean,
            chatOnlyMobile: Boolean, useOptionalTitleMargin: Boolean,
        )

        fun showAfterHoursMessage(title: String?, message: String?)

        fun showMenuUpdatedToast()

        fun showChatWaitTime(queuePosition: Int)

        fun showInstantCallWaitTime(queuePosition: Int)

        fun isVoipAvailable(probability: Double): Boolean

        fun showInsufficientConnectivityAlert()

        fun showChannelDescription(description: String?, channelType: ChannelType?)

        fun reversePathForRtl(breadCrumb: String?): String?

        fun restartActivity()

        fun showMenuDisabledAlert()

        fun showLoadingState(channelType: ChannelType)

        fun onFragmentResult(requestKey: String, result: Bundle)

        fun finish()
    }

    interface Presenter : BasePresenter
}
