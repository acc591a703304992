/*
 * Exchanges request and response frames with an ELTRADE device over one TCP socket. open tries the
 * ports in order and keeps the first that connects. send frames the request with the next sequence
 * number, resends it on NAK, and checks the reply's length, checksum, terminator and command. A
 * timeout or I/O error closes the socket, so the next send reconnects. The public methods are
 * synchronized, so frames from different threads do not interleave.
 */
package com.lanlavo.fiscal.eltrade

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Рамки към ELTRADE по LAN (TCP).
 * Заявка: `01 LEN SEQ CMD DATA 05 BCC 03`, LEN = 36 + дължина на DATA.
 * Отговор: `01 LEN SEQ CMD DATA 04 STATUS(6) 05 BCC 03`.
 * BCC = сума на байтовете от LEN до 05 включително, 4 полубайта + 0x30.
 * Докато обработва, устройството праща SYN (0x16); при грешна рамка — NAK (0x15) и заявката се повтаря.
 */
class EltradeProtocol(
    private val host: String,
    private val ports: List<Int>,
    private val connectTimeoutMs: Int = 5_000,
    private val readTimeoutMs: Int = 3_000,
    private val busyTimeoutMs: Long = 60_000,
) {
    private var socket: Socket? = null
    /**
     * Sequence byte for the next frame; it runs from SEQ_START to SEQ_END and then wraps.
     */
    private var seq = EltradeConstants.SEQ_START

    val isOpen: Boolean @Synchronized get() = socket?.isConnected == true && socket?.isClosed == false

    /** Опитва портовете поред; първият, който приеме връзка, остава отворен. */
    @Synchronized
    fun open() {
        if (isOpen) return
        var last: Exception? = null
        // distinct() makes a port listed twice get tried only once.
        for (port in ports.distinct()) {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(host, port), connectTimeoutMs)
                // The read timeout applies to each read, so a silent device ends as
                // SocketTimeoutException in send.
                s.soTimeout = readTimeoutMs
                socket = s
                return
            } catch (e: Exception) {
                runCatching { s.close() }
                last = e
            }
        }
        throw EltradeException("Няма връзка с фискалното устройство $host (${ports.distinct().joinToString()}).", last)
    }

    @Synchronized
    fun close() {
        runCatching { socket?.close() }
        socket = null
    }

    @Synchronized
    fun send(request: EltradeRequest, label: String): EltradeResponse {
        open()
        val s = socket!!
        // The sequence number is taken once, so NAK retries resend the identical frame.
        val frame = frame(request, nextSeq())
        try {
            repeat(MAX_NAK_RETRIES) {
                s.getOutputStream().apply { write(frame); flush() }
                // A null response means NAK: the same frame is written again, up to
                // MAX_NAK_RETRIES times.
                val response = readResponse(s.getInputStream(), label) ?: return@repeat
                // A reply to another command is an error and is not retried.
                if (response.command != request.command) {
                    throw EltradeException("$label: отговор на друга команда (${response.command}).")
                }
                return response
            }
        } catch (e: SocketTimeoutException) {
            // Dropping the socket makes the next send open a fresh connection.
            close()
            throw EltradeException("$label: няма отговор от фискалното устройство.", e)
        } catch (e: IOException) {
            close()
            throw EltradeException("$label: ${e.message ?: e.javaClass.simpleName}", e)
        }
        // Reached only when every attempt was answered with NAK.
        throw EltradeException("$label: устройството отказва рамката (NAK).")
    }

    private fun nextSeq(): Int {
        val current = seq
        seq = if (seq >= EltradeConstants.SEQ_END) EltradeConstants.SEQ_START else seq + 1
        return current
    }

    /** null при NAK. */
    private fun readResponse(inp: InputStream, label: String): EltradeResponse? {
        // SYN bytes keep the wait going until busyTimeoutMs; other stray bytes before the preamble
        // are skipped.
        val busyUntil = System.currentTimeMillis() + busyTimeoutMs
        while (true) {
            when (val b = readByte(inp).toByte()) {
                EltradeConstants.SYN ->
                    if (System.currentTimeMillis() > busyUntil) throw EltradeException("$label: устройството е заето твърде дълго.")
                EltradeConstants.NAK -> return null
                EltradeConstants.PREAMBLE -> break
                else -> Unit
            }
        }
        val len = readByte(inp)
        // LEN is 0x20 plus the bytes from LEN to 05; 11 is the least that holds LEN, SEQ, CMD, 04,
        // six status bytes and 05.
        if (len < 0x20 + 11) throw EltradeException("$label: непозната рамка от устройството.")
        val body = ByteArray(len - 0x20 - 1)
        for (i in body.indices) body[i] = readByte(inp).toByte()
        val bcc = ByteArray(4) { readByte(inp).toByte() }
        if (readByte(inp).toByte() != EltradeConstants.TERMINATOR) throw EltradeException("$label: рамката не завършва с 03.")
        // The checksum covers LEN and the body, the same bytes frame() sums when sending.
        val summed = byteArrayOf(len.toByte()) + body
        if (!bcc.contentEquals(checksum(summed))) throw EltradeException("$label: грешна контролна сума в отговора.")
        // 04 sits seven bytes before the end, before six status bytes and 05. Example: LEN 0x2B
        // gives a 10-byte body, the delimiter at index 2, and empty DATA.
        val delimiter = body.size - 1 - 6 - 1
        if (delimiter < 2 || body[delimiter] != EltradeConstants.DELIMITER || body.last() != EltradeConstants.POSTAMBLE) {
            throw EltradeException("$label: непозната рамка от устройството.")
        }
        return EltradeResponse(
            command = body[1].toInt() and 0xff,
            data = body.copyOfRange(2, delimiter),
            status = body.copyOfRange(delimiter + 1, delimiter + 7),
        )
    }

    private fun readByte(inp: InputStream): Int {
        val b = inp.read()
        if (b < 0) throw IOException("връзката е затворена от устройството")
        return b
    }

    companion object {
        private const val MAX_NAK_RETRIES = 3

        private fun frame(request: EltradeRequest, seq: Int): ByteArray {
            val summed = ByteArrayOutputStream()
            summed.write(EltradeConstants.LENGTH_OFFSET + request.data.size)
            summed.write(seq)
            summed.write(request.command)
            summed.write(request.data)
            summed.write(EltradeConstants.POSTAMBLE.toInt())
            val bytes = summed.toByteArray()
            // The preamble and terminator stay outside the checksum.
            return byteArrayOf(EltradeConstants.PREAMBLE) + bytes + checksum(bytes) + EltradeConstants.TERMINATOR
        }

        /** Сума на байтовете, по полубайт + 0x30, старшият пръв. */
        private fun checksum(bytes: ByteArray): ByteArray {
            // Example: a sum of 0x1A3 gives nibbles 0,1,A,3 and the bytes 0x30, 0x31, 0x3A, 0x33.
            val sum = bytes.sumOf { it.toInt() and 0xff }
            return ByteArray(4) { i -> (((sum shr (12 - 4 * i)) and 0x0f) + 0x30).toByte() }
        }
    }
}
