// Stand-in for an ELTRADE fiscal device on the LAN (the device itself is not rebuilt).
// It listens on 127.0.0.1 (port 0 = any free port), reads the frames the app sends
// (01 LEN SEQ CMD DATA 05 BCC 03), answers each with SYN and then
// 01 LEN SEQ CMD DATA 04 STATUS(6) 05 BCC 03, and keeps the device's counters: the receipt and
// document numbers, the day's turnover and the Z report number. A refused command sets status
// byte 0 bit 5 (general error) and byte 1 bit 1 (not permitted in this state).
package stubs.fiscal

import java.io.Closeable
import java.io.InputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class FiscalDeviceStandIn : Closeable {
    /** One received command: its code and its data as windows-1251 text. */
    data class Command(val code: Int, val data: String)

    private val cp1251 = Charset.forName("windows-1251")
    private val server = ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    val commands = CopyOnWriteArrayList<Command>()

    @Volatile var lastReceiptNumber = 0
        private set
    @Volatile var documentNumber = 0
        private set
    @Volatile var zReportNumber = 0
        private set
    @Volatile var dayTurnover: BigDecimal = BigDecimal.ZERO
        private set

    /** The day must be closed with a Z report before another receipt is opened. */
    @Volatile var zReportRequired = false

    /** Answers the next frame with NAK, as after a line error. */
    @Volatile var nakNextFrame = false

    private var openKind: String? = null
    private var receiptTotal = BigDecimal.ZERO
    private var paid = BigDecimal.ZERO
    private var goodsCount = 0

    init {
        thread(isDaemon = true, name = "fiscal-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
    }

    fun commandsWithCode(code: Int): List<Command> = commands.filter { it.code == code }

    override fun close() = server.close()

    private fun serve(socket: Socket) {
        val inp = socket.getInputStream()
        val out = socket.getOutputStream()
        while (true) {
            var b = inp.read()
            while (b != 0x01) {
                if (b < 0) return
                b = inp.read()
            }
            val len = inp.read()
            val body = readN(inp, len - 0x20 - 1) ?: return
            val bcc = readN(inp, 4) ?: return
            if (inp.read() != 0x03) return
            if (nakNextFrame || !bcc.contentEquals(checksum(byteArrayOf(len.toByte()) + body))) {
                nakNextFrame = false
                out.write(0x15)
                out.flush()
                continue
            }
            val seq = body[0].toInt() and 0xff
            val code = body[1].toInt() and 0xff
            val data = String(body, 2, body.size - 3, cp1251)
            commands.add(Command(code, data))
            val (ok, reply) = synchronized(this) { handle(code, data) }
            out.write(0x16)
            out.write(responseFrame(seq, code, reply, ok))
            out.flush()
        }
    }

    private fun readN(inp: InputStream, n: Int): ByteArray? {
        if (n < 0) return null
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = inp.read(buf, off, n - off)
            if (r < 0) return null
            off += r
        }
        return buf
    }

    private fun handle(code: Int, data: String): Pair<Boolean, String> {
        val refused = false to ""
        return when (code) {
            90 -> true to "1.00,ED000001,44000001"
            61, 70, 109 -> true to ""
            60 -> {
                openKind = null
                true to ""
            }
            113 -> true to "$lastReceiptNumber,$documentNumber"
            69 -> when {
                openKind != null -> refused
                data == "0" -> {
                    zReportNumber++
                    documentNumber++
                    val turnover = dayTurnover
                    dayTurnover = BigDecimal.ZERO
                    zReportRequired = false
                    true to "$zReportNumber,${turnover.toPlainString()}"
                }
                data == "2" -> true to "$zReportNumber,${dayTurnover.toPlainString()}"
                else -> refused
            }
            144 -> {
                val fields = data.split(',')
                if (openKind != null || zReportRequired || fields.size < 2) return refused
                val storno = fields.getOrNull(2) == "S"
                if (storno && (fields.size != 7 || fields[4] != "R" || fields[1].isBlank())) return refused
                openKind = if (storno) "STORNO" else "RECEIPT"
                receiptTotal = BigDecimal.ZERO
                paid = BigDecimal.ZERO
                goodsCount = 0
                true to ""
            }
            54 -> (openKind != null && data.toByteArray(cp1251).size <= 42) to ""
            49 -> {
                val match = Regex("""^([^\n]+)\n\t([АБВГ])(\d+\.\d{2})(?:\*(\d+\.\d{2}))?$""").find(data)
                if (openKind == null || match == null) return refused
                val (_, _, price, qty) = match.destructured
                receiptTotal = (receiptTotal + BigDecimal(price) * BigDecimal(qty.ifEmpty { "1" })).setScale(2, RoundingMode.HALF_UP)
                goodsCount++
                true to ""
            }
            53 -> {
                if (openKind == null) return refused
                if (data == "\t") return true to "F${receiptTotal.toPlainString()}"
                val match = Regex("""^\t([PLMC])(\d+\.\d{2})$""").find(data) ?: return refused
                paid += BigDecimal(match.groupValues[2])
                true to "F${receiptTotal.toPlainString()}"
            }
            56 -> {
                val kind = openKind ?: return refused
                if (goodsCount > 0 && paid < receiptTotal) return refused
                openKind = null
                documentNumber++
                if (goodsCount > 0) {
                    lastReceiptNumber++
                    dayTurnover = if (kind == "STORNO") dayTurnover - receiptTotal else dayTurnover + receiptTotal
                }
                true to "$lastReceiptNumber,$documentNumber"
            }
            else -> refused
        }
    }

    private fun responseFrame(seq: Int, code: Int, reply: String, ok: Boolean): ByteArray {
        val data = reply.toByteArray(cp1251)
        val status = ByteArray(6) { 0x80.toByte() }
        if (!ok) {
            status[0] = (0x80 or 0x20).toByte()
            status[1] = (0x80 or 0x02).toByte()
        }
        if (openKind != null) status[2] = (0x80 or 0x08).toByte()
        val summed = byteArrayOf((0x20 + 11 + data.size).toByte(), seq.toByte(), code.toByte()) +
            data + byteArrayOf(0x04) + status + byteArrayOf(0x05)
        return byteArrayOf(0x01) + summed + checksum(summed) + byteArrayOf(0x03)
    }

    private fun checksum(bytes: ByteArray): ByteArray {
        var sum = 0
        for (b in bytes) sum += b.toInt() and 0xff
        return ByteArray(4) { ((sum shr (12 - 4 * it)) and 0x0f).plus(0x30).toByte() }
    }
}
