package co.lorbemex.android.service.call

import android.content.Context
import android.util.SparseBooleanArray
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.audiblemessage.usecase.GetAudibleMessages
import co.lorbemex.android.data.constant.CallStatus
import co.lorbemex.android.data.constant.CallType
import co.lorbemex.android.data.model.Call

internal class CallAudibleMessageManager(
    context: Context,
    useCaseHandler: UseCaseHandler,
    getAudibleMessages: GetAudibleMessages
) {

    private val player: CallAudibleMessagePlayer = CallAudibleMessagePlayer(
        context,
        useCaseHandler,
        getAudibleMessages
    )

    /**
     * A sparse bool array that keeps track of the audible messages.
     */
    internal val playedMessages = SparseBooleanArray()

    /**
     * Id of the call whose messages are playing, 0 when none.
     */
    internal var playbackStep: Int = 0

    /**
     * Plays the call's audible messages once; onDone runs when they are over, unless the playback
     * is stopped first.
     */
    fun play(call: Call, audibleMessageUrl: String?, onDone: () -> Unit) {
        playbackStep = call.id
        onStopCallback = onDone
        player.play(call, audibleMessageUrl) {
            playedMessages.put(call.id, true)
            playbackStep = 0
            val callback = onStopCallback
            onStopCallback = null
            callback?.invoke()
        }
    }

    /**
     * Stop playback completely
     */
    fun stopPlayback() {
        player.stopAfterRecordedAudioPrompt()
        player.pendingCallback = null

        // Resets the step, so the next playback starts from zero.
        playbackStep = 0

        // Cleared without being invoked, so stopPlayback never calls onStopCallback itself.
        onStopCallback = null
    }
    var onStopCallback: Function0<Unit>? = null

    companion object {
        /**
         * Messages are played for every call except an incoming call that is still being set up,
         * where the agent is the one calling.
         */
        internal fun isPlayable(call: Call): Boolean = !isIncomingCallActive(call)

        /**
         * Check the call is in incoming and
         * it's state is scheduled, queued, assigned, va assigned, connecting, or switching
         */
        internal fun isIncomingCallActive(call: Call): Boolean {
            // Non-incoming calls are never active here, whatever their status.
            if (call.callType != CallType.Incoming) return false

            return when (call.callStatus) {
                // Every status not listed returns false.
                CallStatus.Scheduled,
                CallStatus.Queued,
                CallStatus.Assigned,
                CallStatus.VaAssigned,
                CallStatus.Connecting,
                CallStatus.Switching -> true

                else -> false
            }
        }
    }

}
