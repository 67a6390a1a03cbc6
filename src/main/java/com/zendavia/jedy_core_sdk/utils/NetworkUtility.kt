/*
 * Answers connectivity questions through the system ConnectivityManager. One method checks once
 * whether the active network offers internet. The other registers a default-network callback that
 * calls the caller's lambda whenever a default network becomes available.
 */
package com.zendavia.jedy_core_sdk.utils

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

object NetworkUtility {

    /**
     * True when the active network can reach the internet.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // A null active network or null capabilities make the safe call yield null, and the
        // comparison with true turns that into false. The capability means the network claims
        // internet access, not that access was verified.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Calls onAvailable each time a default network becomes available.
     */
    fun registerInternetAvailabilityCallback(application: Application, onAvailable: () -> Unit) {
        val connectivityManager =
            application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No handle to the callback is returned, so the registration lasts as long as the process.
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onAvailable()
            }
        })
    }
}
