/*
 * Switches call audio between the built-in speaker and a default route of headset or earpiece,
 * using the communication device API from Android S and the speakerphone flag before it. A device
 * callback, registered on the main looper at construction and removed by release, tells the
 * listener when a wired, USB or Bluetooth SCO device is added or removed. Each routing call
 * reports the target it chose. Construct it when the call starts, route as needed, and call
 * release at the end.
 */
package co.lorbemex.android.common.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Routes the call audio to the speaker, to a connected headset or to the earpiece, and reports
 * headsets that come and go.
 */
internal class AudioRouter(context: Context, private val listener: Listener) {

    enum class RouteTarget {
        Speaker,
        ExternalDevice,
        Earpiece
    }

    interface Listener {
        fun onDeviceConnected()

        fun onDeviceDisconnected()

        fun onAudioRouted(target: RouteTarget)
    }

    /**
     * Null when the service is unavailable: routing then returns without reporting,
     * isRoutedToExternalDevice gives false and release does nothing.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            // A batch holding several external devices still gives a single callback, and batches
            // with none are ignored.
            if (addedDevices.any { isExternal(it) }) {
                listener.onDeviceConnected()
            }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            if (removedDevices.any { isExternal(it) }) {
                listener.onDeviceDisconnected()
            }
        }
    }

    init {
        audioManager?.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
    }

    fun routeToSpeaker() {
        val audioManager = audioManager ?: return
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The first built-in speaker listed as a communication device is chosen.
            audioManager.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?.let { audioManager.setCommunicationDevice(it) }
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
        }
        listener.onAudioRouted(RouteTarget.Speaker)
    }

    /**
     * Routes to a connected headset when there is one, to the earpiece otherwise.
     */
    fun routeToDefault() {
        val audioManager = audioManager ?: return
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // The reported target comes from the output device list on every version; for example, a
        // connected wired headset gives ExternalDevice.
        val external = externalDevices().firstOrNull()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val device = audioManager.availableCommunicationDevices.firstOrNull { isExternal(it) }
            if (device != null) {
                audioManager.setCommunicationDevice(device)
            } else {
                // Clearing hands the choice of communication device back to the system.
                audioManager.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
        }
        listener.onAudioRouted(if (external != null) RouteTarget.ExternalDevice else RouteTarget.Earpiece)
    }

    fun hasExternalDevice(): Boolean = externalDevices().isNotEmpty()

    fun isRoutedToExternalDevice(): Boolean {
        val audioManager = audioManager ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A null communication device gives false.
            audioManager.communicationDevice?.let { isExternal(it) } == true
        } else {
            @Suppress("DEPRECATION")
            !audioManager.isSpeakerphoneOn && hasExternalDevice()
        }
    }

    fun release() {
        audioManager?.unregisterAudioDeviceCallback(deviceCallback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager?.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            audioManager?.isSpeakerphoneOn = false
        }
    }

    private fun externalDevices(): List<AudioDeviceInfo> =
        audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.filter { isExternal(it) } ?: emptyList()

    private fun isExternal(device: AudioDeviceInfo): Boolean = device.type in EXTERNAL_TYPES

    companion object {
        /**
         * Only these four types count as external; any other output, including the built-in ones,
         * does not.
         */
        private val EXTERNAL_TYPES = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET
        )
    }
}
