/*
 * Declares the view and presenter pair for the SDK's main activity. The presenter queries the
 * view's state, such as a running call service, a pending survey, an active call or a pending
 * session, and then calls one show method to pick the screen.
 */
package co.lorbemex.android.activity

import co.lorbemex.android.app.loadingstate.ChannelType
import co.lorbemex.android.clean.presentation.BasePresenter
import co.lorbemex.android.clean.presentation.BaseView

internal interface UjetActivityContract {

  interface View : BaseView {

    fun isCallServiceRunning(): Boolean

    fun showSplash()

    fun showOnboarding()

    fun hasPendingSurvey(): Boolean

    fun hasActiveCall(): Boolean

    fun setProgressVisible(visible: Boolean)

    fun isEmpty(): Boolean

    fun clearScreen()

    fun showHome()

    fun isSessionPending(): Boolean

    fun showLoadError()

    fun showChatUnavailable()

    fun canShowCallChannel(): Boolean

    fun showCallChannel()

    fun showContactOptions()

    /**
     * The presenter passes false when a new communication state opens the menu, and true after a
     * leaf menu lookup.
     */
    fun showMenu(backToMenu: Boolean)

    fun showLanding()

    fun showSurvey()

    fun showRating()

    fun showPsa()

    fun showCallScreen()

    fun resumeSession()

    fun showCall(callId: Int)

    fun showChannel(channelType: ChannelType)

    fun showEndedCall()
  }

  interface Presenter : BasePresenter {
    fun resumeFlow()
  }
}
