package co.lorbemex.android.service.call

import co.lorbemex.android.common.TaskCallback

internal class TryToPlayRecordingAudioFileCallback(
    private val player: CallAudibleMessagePlayer
) : TaskCallback<Void?> {

    /**
     * Failure and success run identical steps.
     */
    override fun onTaskFailure() {
        /*
            A stop was requested while the recording was playing, so finish stopping now
         */
        if (player.playbackState == CallAudibleMessagePlayer.PlaybackState.PendingStopAfterRecording) {
            player.stopAfterRecordedAudioPrompt()
        } else {
            player.stop()
        }
        // Idle is set last, after the state was read to pick which stop to run. Setting it first
        // would drop a pending stop-after-recording.
        player.playbackState = CallAudibleMessagePlayer.PlaybackState.Idle
    }

    override fun onTaskSuccess(ignore: Void?) {
        /*
            A stop was requested while the recording was playing, so finish stopping now
         */
        if (player.playbackState == CallAudibleMessagePlayer.PlaybackState.PendingStopAfterRecording) {
            player.stopAfterRecordedAudioPrompt()
        } else {
            player.stop()
        }
        player.playbackState = CallAudibleMessagePlayer.PlaybackState.Idle
    }

}
