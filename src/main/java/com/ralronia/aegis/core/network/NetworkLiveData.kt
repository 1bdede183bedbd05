/*
 * Publishes whether the device has a usable Wi-Fi or cellular connection as a LiveData<Boolean>,
 * and listens for changes only while at least one observer is active. On becoming active it first
 * posts a snapshot from checkConnectivity, then registers a NetworkCallback whose
 * onAvailable/onLost post true/false. Depending on SDK level it registers either for the default
 * network or through an explicit cellular-or-Wi-Fi request. The last created callback is kept in a
 * field so that onInactive can unregister it.
 */
package com.ralronia.aegis.core.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData
import java.lang.ref.WeakReference

class NetworkLiveData(private val reference: WeakReference<Context>) : LiveData<Boolean>() {
    /**
     * Resolved once from the weakly held context at construction; the cast is non-nullable, so the
     * context must still be reachable when this object is built.
     */
    private val connectivityManager: ConnectivityManager =
        reference.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Reassigned by every createNetworkCallback call; onInactive relies on LiveData calling it
     * only after onActive has set this.
     */
    private lateinit var connectivityManagerCallback: ConnectivityManager.NetworkCallback

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkConnectivity()
        }
    }

    private fun createNetworkCallback(): ConnectivityManager.NetworkCallback {
        connectivityManagerCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // postValue rather than setValue, because network callbacks run off the main
                // thread, where setValue throws.
                postValue(true)
            }

            override fun onLost(network: Network) {
                postValue(false)
            }
        }
        return connectivityManagerCallback
    }

    private fun requestNetworkCallback() {
        // Adding two transport types makes the request match a network that has either one, so
        // Wi-Fi or cellular both trigger the callback.
        val builder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

        connectivityManager.registerNetworkCallback(builder.build(), createNetworkCallback())
    }

    // Posts the plain connection state first, then whether Wi-Fi or cellular is in use
    private fun checkConnectivity() {
        // A null active network makes isConnected false, so no connection posts false.
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        val isConnected = activeNetwork?.isConnected == true
        // Both posts may land before the main thread runs; LiveData then delivers only the latest,
        // so observers can see just hasConnection.
        postValue(isConnected)

        // Below API 23 the type is read from NetworkInfo; from 23 on, activeNetwork and transport
        // capabilities are used instead.
        val hasConnection = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
            networkInfo?.isConnected == true && (
                    networkInfo.type == ConnectivityManager.TYPE_WIFI ||
                            networkInfo.type == ConnectivityManager.TYPE_MOBILE )
        } else {
            // With no active network the method returns here, leaving the false posted above as
            // the last value.
            val network = connectivityManager.activeNetwork ?: return
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
        }
        postValue(hasConnection)
    }

    override fun onActive() {
        super.onActive()
        // Posts a current value at once, since the callback may not fire until the network state
        // changes.
        checkConnectivity()
        // registerDefaultNetworkCallback exists only from API 24; older devices fall back to the
        // transport-based request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(createNetworkCallback())
        } else {
            requestNetworkCallback()
        }
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
    }
}
