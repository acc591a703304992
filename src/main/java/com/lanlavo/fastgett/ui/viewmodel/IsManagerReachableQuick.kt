package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Quickly checks whether the manager configured in the app settings answers,
 * first with a TCP connect and then with an HTTP request to its info endpoint.
 */
suspend fun OrdersViewModel.isManagerReachableQuick(context: Context): Boolean {
    return withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

        val rawHost = prefs.getString("manager_ip", "192.168.0.77").orEmpty().trim()
        val host = normalizeManagerHost(rawHost)
        // The stored manager_port wins, then a port taken from the raw host, then 18701. A
        // non-numeric stored port falls through.
        val port = prefs.getString("manager_port", "18701")?.trim()?.toIntOrNull()
            ?: extractPortFromHost(rawHost)
            ?: 18701
        // A blank host skips both checks and reports unreachable.
        if (host.isEmpty()) return@withContext false

        // 1) TCP quick check
        val tcpOk = runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 1500)
                true
            }
        }.getOrElse { false }
        if (tcpOk) return@withContext true

        // 2) HTTP request to the manager info endpoint
        runCatching {
            val client = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url("http://$host:$port/api/manager/info")
                .get()
                .build()
            // Only a successful status counts. Any exception, including a 2 s timeout, yields
            // false.
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        }.getOrElse { false }
    }
}
