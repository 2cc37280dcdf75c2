/*
 * Runs in two stages. First the selected menu id arrives, then the menu is fetched with that id
 * and the context's menu key, and its chat channel decides the next step. Results go straight to
 * the presenter's public view and interactor. The after-hours branch sets the presenter's
 * chatEnded, and the error paths clear resumePending.
 */
package co.lorbemex.android.app.chat

import co.lorbemex.android.R
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.menu.usecase.GetMenu
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.libs.logger.Logger

/**
 * Decides how a chat resume continues from the selected menu's chat channel: resume the chat,
 * show the after-hours view, handle over capacity, or report that chat is not available.
 */
internal class ChatResumeClickedCallback(private val presenter: ChatPresenter) :
    UseCase.UseCaseCallback<GetSelectedMenuId.ResponseValue> {

    override fun onSuccess(response: GetSelectedMenuId.ResponseValue) {
        val getMenuId = response.menuId
        presenter.useCaseHandler.execute(presenter.getMenu,
            GetMenu.RequestValues(getMenuId, presenter.ujetContext.menuKey, true),
            object : UseCase.UseCaseCallback<GetMenu.ResponseValue> {
                override fun onSuccess(response: GetMenu.ResponseValue) {
                    val menuPathData = response.menu
                    val chatExtra = menuPathData.channels.chatChannel
                    // A missing channel counts as disabled, while after-hours and over-capacity
                    // each need an explicit true.
                    val chatEnabled = chatExtra?.isEnabled ?: false
                    val afterHoursDeflected = chatExtra?.isAfterHours == true
                    val overCapacityDeflected = chatExtra?.isOverCapacity == true
                    // Counts every enabled channel of the menu, computed with a null argument; it
                    // is used only when chat is not available.
                    val enabledChannelCount = menuPathData.channels.computeEnabledChannels(null).size
                    Logger.d(
                        "[CheckIn] chat resume: menu %d response chatEnabled=%b afterHoursDeflected=%b overCapacityDeflected=%b otherEnabledChannels=%d",
                        getMenuId, chatEnabled, afterHoursDeflected, overCapacityDeflected,
                        enabledChannelCount
                    )
                    // The branches are tried in order, so an enabled channel resumes even if it is
                    // also flagged after-hours or over capacity. A null channel, or one with all
                    // three flags false, falls through to setChatEnabled below.
                    when {
                        chatExtra == null -> {
                            // No chat channel in the menu: chat is not available.
                            Logger.d("[CheckIn] chat resume: no chat channel in menu -> chat not available")
                        }
                        chatEnabled -> {
                            presenter.chatServiceInteractor.resumeChat()
                            return
                        }
                        afterHoursDeflected -> {
                            Logger.d("[CheckIn] chat resume: after-hours deflected -> showing after-hours view")
                            // Setting chatEnded keeps the end chat control from being shown again
                            // for this after-hours view.
                            presenter.chatEnded = true
                            presenter.view.setOnlineStatus(true, null)
                            presenter.view.setStatusBarColor(R.string.ujet_chat_exit)
                            return
                        }
                        overCapacityDeflected -> {
                            presenter.view.scrollToBottom()
                            return
                        }
                    }
                    // Chat is not available; report whether any other channel is enabled.
                    presenter.view.setChatEnabled(enabledChannelCount > 0)
                    return
                }

                override fun onError() {
                    Logger.e("[CheckIn] chat resume: menu %d fetch failed -> chat not available", getMenuId)
                    // Clearing resumePending lets a later onChatConnected update the view again.
                    presenter.resumePending = false
                    presenter.view.setChatEnabled(false)
                }
            })
    }

    override fun onError() {
        // Without a menu id, the dialog is dismissed and the rating flow runs as not exiting
        // before the pending resume is cleared.
        Logger.e("Can't resume chat: can't get selected menu ID")
        presenter.view.dismissDialog()

        presenter.handleRatingAndExit(false)
        presenter.resumePending = false
    }
}
