package com.lanlavo.fastgett.data.network

import android.content.Context
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The Retrofit client of the Manager. The base URL is http://manager_ip:manager_port/ from the
 * app_settings preferences; it is read again on every access to apiService, so a changed host or
 * port takes effect without a restart. Catalogue calls ask for tens of thousands of rows, hence
 * the long read timeout.
 */
object RetrofitClient {
    private const val PREFS = "app_settings"
    private const val DEFAULT_PORT = 18701

    private var appContext: Context? = null
    private var baseUrl: String? = null
    private var service: MicroinvestApiService? = null

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun sharedHttpClient(): OkHttpClient = httpClient

    val apiService: MicroinvestApiService
        @Synchronized get() {
            val url = currentBaseUrl()
            service?.takeIf { url == baseUrl }?.let { return it }
            return Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MicroinvestApiService::class.java)
                .also {
                    service = it
                    baseUrl = url
                }
        }

    /**
     * The host may be typed with a scheme, a trailing slash or as host:port. The stored port wins,
     * then one given with the host, then 18701. With no host set, localhost stands in so that
     * Retrofit still gets a valid URL.
     */
    private fun currentBaseUrl(): String {
        val prefs = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs?.getString("manager_ip", "").orEmpty().trim()
            .substringAfter("://").substringBefore('/')
        val hostPort = raw.substringAfterLast(':', "").toIntOrNull()
        val host = (if (hostPort != null) raw.substringBeforeLast(':') else raw).ifEmpty { "localhost" }
        val port = prefs?.getString("manager_port", null)?.trim()?.toIntOrNull() ?: hostPort ?: DEFAULT_PORT
        return "http://$host:$port/"
    }
}
