/*
 * Asks the orders view model for a silent master refresh whenever a network that has internet
 * capability becomes available.
 */
package com.lanlavo.fastgett

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.lifecycle.ViewModelProvider

import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

private class NetworkSyncCallback(
    private val cm: ConnectivityManager,
    private val activity: MainActivity,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // When capabilities for this network are unavailable, no refresh is requested.
        val caps = cm.getNetworkCapabilities(network) ?: return
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
        // ViewModelProvider on the activity returns its existing orders view model rather than a
        // new one.
        ViewModelProvider(activity)[OrdersViewModel::class.java]
            .requestSilentMasterRefreshIfIdle(activity)
    }
}
