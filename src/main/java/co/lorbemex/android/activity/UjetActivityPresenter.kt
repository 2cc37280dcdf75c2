/*
 * Decides which screen the SDK activity shows when it starts or resumes. resumeFlow checks in a
 * fixed order for an ongoing PSA, a running call service, a new communication state, a pending
 * survey, an active or saved call and an open scheduled call, and falls back to startNewSession.
 * startNewSession clears stored session data and invalidates the saved in-app IVR call args. It
 * then either looks up menus for the configured menu key or picks onboarding, home, progress or
 * splash. resumeSurveyOrRating is shared by several branches, and the constructor's flags steer
 * later resumeFlow calls.
 */
package co.lorbemex.android.activity

import co.lorbemex.android.UjetPreferredChannel
import co.lorbemex.android.app.loadingstate.ChannelType
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.inappivrcall.usecase.InvalidateInAppIvrCallArgs
import co.lorbemex.android.clean.domain.inappivrcall.usecase.SaveInAppIvrCallArgs
import co.lorbemex.android.clean.domain.menu.usecase.GetMenus
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.clean.entity.inappivrcall.InAppIvrCallArgs
import co.lorbemex.android.clean.entity.menu.Menu
import co.lorbemex.android.commons.util.Preconditions
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.data.constant.CallType
import co.lorbemex.android.data.model.Call
import co.lorbemex.android.data.repository.RateRepository
import co.lorbemex.android.libs.logger.Logger
import java.util.Arrays

internal class UjetActivityPresenter(
  view: UjetActivityContract.View,
  val ujetContext: UjetContext,
  private val localRepository: LocalRepository,
  private val useCaseHandler: UseCaseHandler,
  private val saveInAppIvrCallArgs: SaveInAppIvrCallArgs,
  private val invalidateInAppIvrCallArgs: InvalidateInAppIvrCallArgs,
  private val getMenus: GetMenus,
  savedCallId: Int?,
  savedIvrFlag: Boolean?,
  ivrMode: Boolean?,
  newCommState: Boolean?,
  showChannelsOnStart: Boolean
) : UjetActivityContract.Presenter {

  private var view: UjetActivityContract.View
  /**
   * Set only through updateInAppIvrCallId. Once it is non-null, resumeFlow resumes the session
   * whenever no PSA, call service, new state, pending survey or active call took precedence.
   */
  private var savedCallId: Int? = null
  /**
   * A true value makes startNewSession show onboarding ahead of the skip_splash preference.
   */
  var ivrMode: Boolean? = null
  var newCommState: Boolean? = null
  /**
   * Chooses between opening the channel menu and only hiding progress when a new communication
   * state is handled.
   */
  var showChannelsOnStart: Boolean = false

  init {
    this.view = Preconditions.checkNotNull<UjetActivityContract.View>(view)

    // The saved call is restored only when both the id and its IVR flag survived; either one alone
    // is ignored.
    if (savedCallId != null && savedIvrFlag != null) {
      updateInAppIvrCallId(savedCallId, savedIvrFlag)
    }

    this.ivrMode = ivrMode
    this.newCommState = newCommState
    this.showChannelsOnStart = showChannelsOnStart
  }

  /**
   * Keeps the in-app IVR call to restore; a saved call id makes resumeFlow resume the session.
   */
  fun updateInAppIvrCallId(callId: Int, isIvrFlag: Boolean) {
    this.savedCallId = callId
    // Runs without a callback, so the args are stored but no result is observed here.
    useCaseHandler.execute(
      saveInAppIvrCallArgs,
      SaveInAppIvrCallArgs.RequestValues(InAppIvrCallArgs(callId, isIvrFlag))
    )
  }

  /**
   * Phone shows the call, then resumes the session only for a resumable type. Scheduled (the only
   * type resumeFlow restores here) shows the call while connecting or connected, including the VA
   * states, and the scheduled-call dialog otherwise. A null type or another non-resumable type
   * starts a new session.
   */
  private fun restoreCall(call: Call) {
    // With an inactive view nothing is shown and no new session is started.
    if (view.isActive()) {
      when (call.callType) {
        null -> {
          Logger.w("Can't restore the communication due to the unexpected call type $call")
          startNewSession()
          return
        }
        // A resumable phone call shows its call screen and then falls through to resumeSession
        // below.
        CallType.Phone -> {
          view.showCall(call.id)
          if (!call.callType!!.isResumable()) {
            return
          }
        }
        CallType.Scheduled -> {
          if (Arrays.asList(
              *arrayOf(
                CallStatus.Connecting,
                CallStatus.Connected,
                CallStatus.VaAssigned,
                CallStatus.VaConnected
              )
            ).contains(call.callStatus)) {
            view.showCall(call.id)
            return
          } else {
            view.showEndedCall()
            return
          }
        }
        else -> if (!call.callType!!.isResumable()) {
          Logger.w("Can't restore the communication so start new session")
          startNewSession()
          return
        }
      }
      view.resumeSession()
    }
  }

  /**
   * Every check returns, so the order sets priority. PSA beats a running call service, which beats
   * surveys, and an active call beats a saved call id.
   */
  override fun resumeFlow() {
    if (localRepository.isOngoingPsa()) {
      view.showPsa()
      return
    }

    if (view.isCallServiceRunning()) {
      view.showCallScreen()
      return
    }

    // A new communication state is handled once, then cleared so the next call falls through to the later
    // checks.
    if (newCommState != null && newCommState == true) {
      if (showChannelsOnStart) {
        view.showMenu(false)
      } else {
        view.setProgressVisible(false)
      }

      newCommState = false
      return
    }

    if (view.hasPendingSurvey()) {
      view.showLanding()
      return
    }

    // Example: if a call is active but the stored call is closed, an unanswered survey is shown.
    // With no survey or rating, the screen is cleared, a load error is shown and a new session
    // starts.
    if (view.hasActiveCall()) {
      var call: Call? = localRepository.getCall()
      if (call != null) {
        val callType: CallType? = call.callType
        if (callType != null && callType.isResumable() && call.isOpen) {
          Logger.d("Resume in-app ivr call")
          if (view.isActive()) {
            view.resumeSession()
          }
          return
        }
      }

      if (resumeSurveyOrRating()) {
        return
      }

      if (view.isActive()) {
        view.clearScreen()
        view.showLoadError()
      }

      startNewSession()
      return
    }

    if (savedCallId != null) {
      view.resumeSession()
      return
    }

    if (resumeSurveyOrRating()) {
      return
    }

    // An open scheduled call is restored. A closed one resumes the survey or rating, or else
    // starts a new session.
    val call = localRepository.getCall()
    if (call != null && call.callType === CallType.Scheduled) {
      val scheduledCall: Call? = localRepository.getCall()
      if (scheduledCall != null && scheduledCall.isOpen) {
        restoreCall(scheduledCall)
        Logger.d("Resume the call %d", scheduledCall.id)
        return
      }

      if (resumeSurveyOrRating()) {
        return
      }

      startNewSession()
      return
    }
    // If nothing matched and no session is pending, the current screen is left as it is.
    if (view.isSessionPending()) {
      startNewSession()
    }
  }

  private fun startNewSession() {
    Logger.i("Start a new session")
    val company: Company? = localRepository.getCompany()
    // Computed before clearSessionData runs. Example: a usable FAQ setting with no menu key gives
    // true, so skip_splash leads to home; any non-empty menu key gives false.
    val shouldValidateFaq =
      company != null && company.getFaqSetting() != null && company.getFaqSetting()!!.isUsable
      && (ujetContext.menuKey == null || ujetContext.menuKey!!.isEmpty())
    localRepository.clearSessionData()
    // This invalidation and the clearing above happen even when the view is no longer active.
    useCaseHandler.execute(invalidateInAppIvrCallArgs, InvalidateInAppIvrCallArgs.RequestValues())
    if (!view.isActive()) return
    // Any non-null menu key takes the asynchronous menu path and returns. The onboarding, home and
    // splash choices below apply only without one.
    if (ujetContext.menuKey != null) {
      if (!view.isActive()) return
      val key: String? = ujetContext.menuKey
      useCaseHandler.execute(
        getMenus, GetMenus.RequestValues(false, key, true),
        object : UseCase.UseCaseCallback<GetMenus.ResponseValue> {
          override fun onSuccess(value: GetMenus.ResponseValue?) {
            if (value != null && value.isSuccess) {
              if (value.menus.isNotEmpty()) {
                // Only the first menu decides. A redirect maps to the first kind that matches, in
                // the order URL, phone number, message, temporary redirect, else ChannelNone.
                val menu: Menu = value.menus.get(0)
                if (menu.getRedirect() != null) {
                  view.showChannel(
                    if (menu.getRedirect()!!.isUrl())
                      ChannelType.ChannelRedirectionWebsite
                    else if (menu.getRedirect()!!.isPhoneNumber())
                      ChannelType.ChannelRedirectionPhoneCall
                    else if (menu.getRedirect()!!.isMessage())
                      ChannelType.ChannelRedirectionMessage
                    else if (menu.getRedirect()!!.isTemporaryRedirect())
                      ChannelType.ChannelRedirectionVoiceMail
                    else
                      ChannelType.ChannelNone
                  )
                  return
                }
                // A leaf menu needs at least one enabled channel to open the menu. A failed
                // response, an empty list or any other menu only hides progress.
                if (menu.isLeafMenu() && menu.getChannels().computeEnabledChannels(null).size > 0) {
                  view.showMenu(true)
                  return
                }
              }

            }
            view.setProgressVisible(false)
          }

          override fun onError() {
            // On failure the preferred channel picks the fallback: chat shows chat unavailable,
            // and call shows the call channel if the view allows it or else contact options. With
            // any other value, progress is hidden.
            when (ujetContext.preferredChannel) {
              UjetPreferredChannel.UjetPreferredChannelChat -> view.showChatUnavailable()
              UjetPreferredChannel.UjetPreferredChannelCall ->
                if (view.canShowCallChannel()) {
                  view.showCallChannel()
                } else {
                  view.showContactOptions()
                }
              else -> view.setProgressVisible(false)
            }
          }
        })
      return
    }

    // Example: ivrMode false, skip_splash true and no usable FAQ leave progress visible, while
    // skip_splash false shows the splash.
    if (ivrMode != null && ivrMode == true) {
      view.showOnboarding()
    } else if (ujetContext.preferences.getBoolean("skip_splash", false)) {
      if (shouldValidateFaq) {
        view.showHome()
      } else {
        view.setProgressVisible(true)
      }
    } else {
      view.showSplash()
    }
  }

  private fun resumeSurveyOrRating(): Boolean {
    val rateRepository: RateRepository = localRepository.getRateRepository()
    // An unanswered survey wins over rating. A true result tells the caller a screen was chosen
    // and it must stop; the log and the true result come even when the view is inactive.
    if (rateRepository.preferences.getBoolean("co.lorbemex.android.survey.unanswered", false)) {
      if (view.isActive()) {
        view.showSurvey()
      }

      Logger.i("Resume survey screen")
      return true
    }

    if (rateRepository.canRate()) {
      if (view.isActive()) {
        view.showRating()
      }

      Logger.i("Resume rating")
      return true
    }

    // Reached only when neither a survey nor a rating applies, so the rate state is cleared before
    // returning false.
    rateRepository.clearRateState()
    return false
  }

  fun refresh() {
    // Re-runs the flow only on an active, empty view, so a screen already shown is not replaced.
    if (view.isActive() && view.isEmpty()) {
      resumeFlow()
    }
  }
}
