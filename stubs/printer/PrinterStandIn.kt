// Stand-in for a LAN receipt/label printer (the device itself is not rebuilt): it listens on
// 127.0.0.1 (port 0 = any free port) and keeps the bytes of each job, one job per connection,
// as a raw-port (9100-style) printer receives them. It prints nothing and answers nothing.
package stubs.printer

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class PrinterStandIn : Closeable {
    private val server = ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))
    private val jobs = LinkedBlockingQueue<ByteArray>()
    val port: Int get() = server.localPort

    /** The address as the printer settings hold it: "host:port". */
    val address: String get() = "127.0.0.1:$port"

    init {
        thread(isDaemon = true, name = "printer-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { jobs.add(it.getInputStream().readBytes()) } }
            }
        }
    }

    /** The next finished job (the sender closed its connection), or null after [timeoutMs]. */
    fun nextJob(timeoutMs: Long = 10_000): ByteArray? = jobs.poll(timeoutMs, TimeUnit.MILLISECONDS)

    override fun close() = server.close()
}
