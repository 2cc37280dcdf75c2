/*
 * Tracks whether the device can reach a network by combining a ConnectivityManager callback with a
 * broadcast receiver for airplane-mode changes. The callback only covers networks that have
 * internet capability over Wi-Fi or cellular. register must run before isOffline or unregister,
 * because both use the lateinit connectivity manager that register assigns. The two nested
 * listeners write the outer instance's private flags through the companion's extension functions.
 * The callback also keeps its own list of live networks and decides when to run the caller's
 * available and lost actions.
 */
package co.lorbemex.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import co.lorbemex.android.extensions.addIfTrue
import co.lorbemex.android.libs.logger.Logger

internal class NetworkConnectionReceiver constructor(
    onNetworkConnectionLostAction: (() -> Unit)? = null,
    onNetworkConnectionAvailable: (() -> Unit)? = null
) {

    /**
     * Built lazily on first use in register, so register and unregister pass the same callback
     * object, which unregisterNetworkCallback requires.
     */
    private val networkCallback by lazy { createCallback(this, onNetworkConnectionAvailable, onNetworkConnectionLostAction) }
    private val airplaneModeReceiver by lazy { createAirplaneModeReceiver(this) }

    private lateinit var connectivityManager: ConnectivityManager
    private var noNetworkAvailable: Boolean = false
    private var airplaneModeOn: Boolean = false
    /**
     * Set by dispose, which the callback calls on every lost network; nothing here sets it back to
     * false.
     */
    var disposed: Boolean = false
        private set

    /**
     * Ignores the callback's network list and asks the connectivity manager directly. Offline
     * means airplane mode is flagged, there is no active network, or the network has no
     * capabilities. Otherwise it is offline only when the active network has none of cellular,
     * Wi-Fi or Ethernet, so an Ethernet-only network counts as online even though the callback
     * request never tracks it.
     */
    fun isOffline(): Boolean {
        if (airplaneModeOn) {
            return true
        }
        connectivityManager.run {
            val activeNetwork = activeNetwork ?: return true
            val networkCapabilities = getNetworkCapabilities(activeNetwork) ?: return true
            return !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }
    }

    fun dispose() {
        disposed = true
    }

    /**
     * Any failure is rethrown wrapped, such as calling before register or unregistering twice. If
     * the network callback fails to unregister, the airplane receiver stays registered.
     */
    fun unregister(context: Context) {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            context.applicationContext.unregisterReceiver(airplaneModeReceiver)
        } catch (e: Exception) {
            throw RuntimeException("Failed unregister network connection callback", e)
        }
    }

    /**
     * The two transport types are alternatives, so Wi-Fi or cellular networks with internet
     * capability both match. Both registrations go through the application context, which
     * unregister must match.
     */
    fun register(context: Context) {
        val networkRequestBuilder = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build()

        connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(networkRequestBuilder, networkCallback)
        context.applicationContext.registerReceiver(
                airplaneModeReceiver,
                IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        )
    }

    /**
     * The nested listener classes change the outer flags only through these private extensions.
     */
    companion object {

        private fun NetworkConnectionReceiver.isNoNetworkAvailable(): Boolean = noNetworkAvailable

        private fun NetworkConnectionReceiver.isAirplaneModeOn(): Boolean = airplaneModeOn

        private fun NetworkConnectionReceiver.setNoNetworkAvailable(noNetworkAvailable: Boolean) {
            this.noNetworkAvailable = noNetworkAvailable
        }

        private fun NetworkConnectionReceiver.setAirplaneModeOn(isOn: Boolean) {
            this.airplaneModeOn = isOn
        }

        private fun NetworkConnectionReceiver.getConnectivityManager(): ConnectivityManager = this.connectivityManager

        private fun createAirplaneModeReceiver(connectionReceiver: NetworkConnectionReceiver): AirplaneModeReceiver = AirplaneModeReceiver(connectionReceiver)

        private fun createCallback(
                networkConnectionReceiver: NetworkConnectionReceiver,
                onNetworkConnectionAvailable: (() -> Unit)? = null,
                onNetworkConnectionLostAction: (() -> Unit)? = null
        ): ConnectionCallback = ConnectionCallback(
                networkConnectionReceiver,
                onNetworkConnectionAvailable,
                onNetworkConnectionLostAction
        )
    }

    /**
     * Reads the "state" extra of the airplane-mode broadcast, treating a missing extra as off.
     * noNetworkAvailable is not recomputed here, only on the next network callback.
     */
    private class AirplaneModeReceiver(
            private val connectionReceiver: NetworkConnectionReceiver
    ) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            connectionReceiver.setAirplaneModeOn(intent.getBooleanExtra("state", false))
        }
    }

    private class ConnectionCallback(
            private val connectionReceiver: NetworkConnectionReceiver,
            private val onAvailableAction: (() -> Unit)? = null,
            private val onLostAction: (() -> Unit)? = null

    ) : ConnectivityManager.NetworkCallback() {
        /**
         * Used as a set: onAvailable guards against adding a network twice, and onLost removes
         * every equal entry.
         */
        private val availableNetworks = mutableListOf<Network>()

        override fun onAvailable(network: Network) {
            availableNetworks.addIfTrue(!availableNetworks.contains(network), network)
            // Just after an add the list is non-empty, so the flag becomes true only if airplane
            // mode is on.
            connectionReceiver.setNoNetworkAvailable(connectionReceiver.isAirplaneModeOn() || availableNetworks.isEmpty())

            // The total network count comes from allNetworks, which is deprecated from Android 12
            // (S), so it is only logged below that level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Logger.d("Network is available. Available network count - ${connectionReceiver
                        .getConnectivityManager().allNetworks.size}")
            }
            // Runs on every onAvailable call, including repeats for a network that is already
            // listed.
            onAvailableAction?.invoke()
        }

        override fun onLost(network: Network) {
            // Marks the receiver disposed on any single loss, even while other networks remain.
            connectionReceiver.dispose()
            availableNetworks.removeAll { activeNetwork -> activeNetwork == network }
            connectionReceiver.setNoNetworkAvailable(connectionReceiver.isAirplaneModeOn() || availableNetworks.isEmpty())
            Logger.d("Network is lost. No networks available - ${connectionReceiver.isNoNetworkAvailable()}")
            // The lost action runs only when no tracked network is left or airplane mode is
            // flagged. For example, with Wi-Fi and cellular both listed, losing Wi-Fi leaves one
            // network, so the action is skipped.
            if (connectionReceiver.isNoNetworkAvailable()) {
                onLostAction?.invoke()
            }
        }
    }
}
