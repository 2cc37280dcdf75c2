package co.lorbemex.android.app.chat

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.menu.usecase.GetMenu
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.libs.logger.Logger

/**
 * Resolves the selected menu when the user rejoins to decide the destination: a chat channel that
 * is after-hours deflected leads to the deflection modal, anything else to the closed page.
 * Also records whether the chat was started directly.
 */
internal class CheckInRejoinClickedCallback(private val presenter: ChatPresenter) :
    UseCase.UseCaseCallback<GetSelectedMenuId.ResponseValue> {

    override fun onSuccess(response: GetSelectedMenuId.ResponseValue) {
        val menuId = response.menuId
        Logger.d("[CheckIn] rejoin: fetching menu %d to inspect enabled channels", menuId)
        presenter.useCaseHandler.execute(
            presenter.getMenu,
            GetMenu.RequestValues(menuId, presenter.ujetContext.menuKey, true),
            object : UseCase.UseCaseCallback<GetMenu.ResponseValue> {
                override fun onSuccess(response: GetMenu.ResponseValue) {
                    // Only the chat channel is checked. A null channel or a null flag counts as
                    // false.
                    val anyChannelAfterHours = response.menu.channels.chatChannel?.isAfterHours == true
                    // Set before rejoinChat so the decision is made with it recorded. It is the
                    // inverse of launchedFromMenu, and false on either failure path.
                    presenter.startedChatDirectly = !presenter.ujetContext.launchedFromMenu
                    Logger.d(
                        "[CheckIn] rejoin: menu %d chatAfterHoursDeflected=%b startedChatDirectly=%b -> %s",
                        menuId, anyChannelAfterHours, presenter.startedChatDirectly,
                        if (anyChannelAfterHours) "deflection modal" else "closed page"
                    )
                    // Passes the deflection decision on; true leads to the deflection modal and
                    // false to the closed page.
                    presenter.chatServiceInteractor.rejoinChat(anyChannelAfterHours)
                }

                // A failed menu fetch defaults to no deflection.
                override fun onError() {
                    Logger.e("[CheckIn] rejoin: menu %d fetch failed; defaulting to closed (deflection=false)", menuId)
                    presenter.startedChatDirectly = false
                    presenter.chatServiceInteractor.rejoinChat(false)
                }
            })
    }

    override fun onError() {
        // No selected menu to decide on; default to the closed page (deflection=false).
        Logger.e("[CheckIn] rejoin: no selected menu id; defaulting to closed (deflection=false)")
        presenter.startedChatDirectly = false
        presenter.chatServiceInteractor.rejoinChat(false)
    }
}
