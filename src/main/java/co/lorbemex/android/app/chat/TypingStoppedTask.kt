/*
 * A timer task that tells the presenter's chat service interactor that typing stopped.
 */
package co.lorbemex.android.app.chat

import java.util.TimerTask

internal class TypingStoppedTask(private val presenter: ChatPresenter) : TimerTask() {
    override fun run() {
        presenter.chatServiceInteractor.onTypingStopped()
    }
}
