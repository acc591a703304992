/*
 * Checks that RetrofitClient, initialised once, follows later changes of manager_ip and
 * manager_port in app_settings: two local HttpServer instances answer the locations call with
 * their own name, so each call shows which one the client reached.
 */
package com.lanlavo.fastgett.data.network

import android.app.Application
import android.content.Context
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RetrofitClientTest {
    /**
     * Port 0 gives each server a free port, read back through address.port.
     */
    private val servers = listOf("A", "B").map { name ->
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/proxy/locations") { ex ->
                val body = """[{"id":1,"name":"$name"}]""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    @After
    fun stop() = servers.forEach { it.stop(0) }

    private fun locationName() = runBlocking { RetrofitClient.apiService.getLocations().body()!!.single().name }

    @Test
    fun followsChangedManagerSettingsWithoutRestart() {
        val ctx: Application = RuntimeEnvironment.getApplication()
        val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        prefs.edit().putString("manager_ip", "127.0.0.1").putString("manager_port", "${servers[0].address.port}").commit()
        RetrofitClient.init(ctx)
        assertEquals("A", locationName())

        // Only the stored port changes, with no new init, and the answer must now come from server
        // B.
        prefs.edit().putString("manager_port", "${servers[1].address.port}").commit()
        assertEquals("B", locationName())

        // A host typed with scheme and port, and no stored port.
        prefs.edit().putString("manager_ip", "http://127.0.0.1:${servers[0].address.port}/").remove("manager_port").commit()
        // Server A answering shows the port is taken from the host text itself.
        assertEquals("A", locationName())
    }
}
