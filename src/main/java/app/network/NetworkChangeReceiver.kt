/*
 * Listens for the system connectivity-change broadcast and hands each change to a subclass as
 * "WIFI", "CELL", "ETHERNET" or an empty string. Callers pair register and unregister on the same
 * context, and the registered flag turns repeated calls to either one into no-ops. onReceive drops
 * the sticky broadcast delivered at registration and any other action. Otherwise it classifies the
 * current network with getNetworkType and passes that label to onNetworkChanged.
 */
package app.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

abstract class NetworkChangeReceiver : BroadcastReceiver() {

    /**
     * Tracks whether this instance is currently registered. It is set before registerReceiver and
     * reset if that call throws, so a failed attempt can be retried.
     */
    private var registered: Boolean = false

    private val connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE"

    /**
     * Receives an empty string when no active network maps to one of the three labels.
     */
    abstract fun onNetworkChanged(connectionType: String)

    /**
     * Uses the same classification as Context.getConnectionType: transports are tested in the
     * order Wi-Fi, cellular, Ethernet. The result stays empty when there is no active network or
     * no capabilities for it.
     */
    private fun getNetworkType(context: Context): String {

        var networkType: String = ""

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            cm.activeNetwork?.let { networkCopy ->

                cm.getNetworkCapabilities(networkCopy)?.let { networkCapabilitiesCopy ->
                    
                    when {
                        networkCapabilitiesCopy.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                            networkType = "WIFI"
                        }
                        networkCapabilitiesCopy.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                            networkType = "CELL"
                        }
                        networkCapabilitiesCopy.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                            networkType = "ETHERNET"
                        }
                    }
                }
            }

        } else {

            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            cm.activeNetworkInfo?.let {

                @Suppress("DEPRECATION")
                when (it.type) {
                    ConnectivityManager.TYPE_WIFI -> {
                        networkType = "WIFI"
                    }
                    ConnectivityManager.TYPE_ETHERNET -> {
                        networkType = "ETHERNET"
                    }
                    ConnectivityManager.TYPE_MOBILE -> {
                        networkType = "CELL"
                    }
                }
            }
        }

        return networkType
    }

    fun register(context: Context) {

        if (!registered) {

            registered = true

            try {

                val intentFilter = IntentFilter()
                intentFilter.addAction(connectivityAction)

                // From API 33 the export flag is passed explicitly, and RECEIVER_EXPORTED lets the
                // receiver accept broadcasts from outside the app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED)
                } else {
                    context.registerReceiver(this, intentFilter)
                }

            } catch (exception: Exception) {

                Log.e("NetworkChangeReceiver", "error NetworkChangeReceiver unregister receiver ${exception.message}")
                registered = false
            }
        }
    }

    /**
     * The flag is cleared only if unregisterReceiver succeeds. On an exception it stays true and
     * the error is only logged.
     */
    fun unregister(context: Context) {

        if (registered) {

            try {
                context.unregisterReceiver(this)
                registered = false
            } catch (exception: Exception) {
                Log.e("NetworkChangeReceiver", "error NetworkChangeReceiver unregister receiver ${exception.message}")
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        if (intent != null && context != null) {

            // Registering for this sticky action delivers the last broadcast at once. Skipping it
            // means onNetworkChanged runs only for changes that happen after registration.
            if (!isInitialStickyBroadcast) {

                if (intent.action == connectivityAction) {
                    onNetworkChanged(getNetworkType(context))
                }
            }
        }
    }
}
