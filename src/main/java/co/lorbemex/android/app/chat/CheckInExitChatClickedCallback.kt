package co.lorbemex.android.app.chat

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.menu.usecase.GetMenu
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.libs.logger.Logger

/**
 * Resolves the menu's enabled channels when the user exits the chat to decide where to go next:
 * exactly one enabled channel with a DAP closes the SDK to the host; otherwise the user stays in
 * the SDK pre-queue. Mirrors [CheckInRejoinClickedCallback].
 */
internal class CheckInExitChatClickedCallback(private val presenter: ChatPresenter) :
    UseCase.UseCaseCallback<GetSelectedMenuId.ResponseValue> {

    override fun onSuccess(response: GetSelectedMenuId.ResponseValue) {
        val menuId = response.menuId
        presenter.useCaseHandler.execute(
            presenter.getMenu,
            GetMenu.RequestValues(menuId, presenter.ujetContext.menuKey, true),
            object : UseCase.UseCaseCallback<GetMenu.ResponseValue> {
                override fun onSuccess(response: GetMenu.ResponseValue) {
                    // Counts every enabled channel, not just chat.
                    val enabledChannels = response.menu.channels.computeEnabledChannels(null)
                    val enabledCount = enabledChannels.size
                    // A null or empty DAP counts as having none.
                    val hasDeploymentKey = !presenter.ujetContext.menuKey.isNullOrEmpty()
                    // Exactly one enabled channel with a DAP -> close the SDK to the host.
                    // Otherwise keep the user in the SDK -> pre-queue.
                    val closeToHost = enabledCount == 1 && hasDeploymentKey
                    Logger.d(
                        "[CheckIn] exit: menu %d enabledChannels=%d dap=%b -> %s",
                        menuId, enabledCount, hasDeploymentKey,
                        if (closeToHost) "close SDK to host" else "in-SDK pre-queue"
                    )
                    // The argument is the inverse of closeToHost. Example: one channel plus a DAP
                    // passes false; two channels, or no DAP, pass true.
                    presenter.endChatByUser(!closeToHost)
                }

                override fun onError() {
                    Logger.e("[CheckIn] exit: menu %d fetch failed; defaulting to in-SDK pre-queue", menuId)
                    // A failed menu fetch takes the in-SDK path (true), like a missing menu id.
                    presenter.endChatByUser(true)
                }
            })
    }

    override fun onError() {
        Logger.e("[CheckIn] exit: no selected menu id; defaulting to in-SDK pre-queue")
        presenter.endChatByUser(true)
    }
}
