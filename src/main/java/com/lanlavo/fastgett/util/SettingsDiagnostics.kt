/*
 * Runs service checks for the settings screen: it probes the manager's HTTP API, registers the
 * device with it, and sends test or raw ESC/POS bytes to Bluetooth or LAN printers. Printer sends
 * go through sendRawPrinterData, which picks a path by printer type. The RFCOMM path first tries a
 * length-prefixed packet mode and falls back to writing the raw bytes. The packet mode is a
 * GET_STATUS probe followed by chunked SEND_DATA packets, each of which must be answered by a
 * reply packet. The TCP path retries over Wi‑Fi networks when the host is private. Manager
 * settings live in the "app_settings" preferences, and the suspend helpers move their network
 * calls onto Dispatchers.IO.
 */
package com.lanlavo.fastgett.util

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LocalSocket
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.lanlavo.fastgett.data.network.MicroinvestApiService
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.device.DeviceIdentity
import com.lanlavo.fiscal.ThermalEscPosProfile
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Диагностика и сервизни тестове за мениджъра и принтерите.
 */
object SettingsDiagnostics {

    /**
     * Values parsed from GET /api/manager/info. databaseName is null when the field is missing or
     * blank. goodsCount is null when the field is missing, JSON null or negative.
     */
    data class ManagerInfoSnapshot(
        val databaseName: String?,
        val goodsCount: Int?,
    )

    /**
     * Walks the cause chain from e downwards and stops at the first IOException. For example, a
     * RuntimeException wrapping a SocketTimeoutException gives true, because
     * SocketTimeoutException is an IOException. A chain without one ends at a null cause and gives
     * false.
     */
    fun isNetworkOrConnectionFailure(e: Throwable): Boolean {
        var t: Throwable? = e
        while (t != null) {
            if (t is IOException) return true
            t = t.cause
        }
        return false
    }

    /** Съобщения, когато няма TCP/HTTP връзка към мениджъра. */
    fun isLikelyManagerConnectivityMessage(message: String?): Boolean {
        // Null or blank text never counts as a connectivity message.
        if (message.isNullOrBlank()) return false
        // Lowercases with Locale.ROOT so matching does not depend on the device language; all
        // patterns are lowercase, so "Connection Refused" still matches.
        val m = message.lowercase(Locale.ROOT)
        // Plain substring checks against English exception texts and against the Bulgarian dialog
        // texts built by pingManagerApi. For example, "Отказана връзка. Проверете…" lowercases to
        // text containing "отказана връзка".
        return m.contains("failed to connect") ||
            m.contains("connectexception") ||
            m.contains("connection refused") ||
            m.contains("unable to resolve") ||
            m.contains("unknownhost") ||
            m.contains("timeout") ||
            m.contains("") ||
            m.contains("отказана връзка") ||
            m.contains("неуспешна връзка") ||
            m.contains("network is unreachable") ||
            m.contains("no route to host") ||
            m.contains("ehostunreach") ||
            m.contains("enetunreach")
    }

    /** Кратка проба: GET /api/manager/info на конфигурирания мениджър (без токен). */
    suspend fun isConfiguredManagerReachable(context: Context): Boolean =
        withContext(Dispatchers.IO) {
            // Reads the same preference keys the settings screen stores for the manager.
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val host = prefs.getString("manager_ip", "")?.trim().orEmpty()
            // The port falls back to "18701" both when the key is missing and when the stored
            // value is blank.
            val port = prefs.getString("manager_port", "18701")?.trim().orEmpty().ifEmpty { "18701" }
            // With no host, returns false without any network call.
            if (host.isEmpty()) return@withContext false
            // True only when fetchManagerInfo got a 2xx answer with parseable JSON. A non-2xx
            // status, bad JSON or a connection error all give false.
            fetchManagerInfo(host, port) != null
        }

    /** Тестов ESC/POS печат: ASCII, име на принтера и кирилица в избраната кодова страница. */
    private fun buildThermalTestPayload(
        escPosCodePage: String = "CP1251_DATECS",
        printerName: String = "",
    ): ByteArray {
        // Builds the test page in memory. The ASCII part is written outside runCatching, so it is
        // present even if the code-page step throws. Bytes written before such a throw stay in the
        // buffer, and the rest of the Cyrillic part is dropped.
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf())
        // Plain ASCII prints the same whatever character table the printer has selected.
        out.write("FastGett\nPrinter test OK\n".toByteArray(Charsets.US_ASCII))
        out.write(byteArrayOf())
        // 0x0a is a line feed.
        out.write(byteArrayOf(0x0a))
        runCatching {
            val escTCode = ThermalEscPosProfile.escTCodePage(escPosCodePage)
            // ESC t n (0x1b 0x74 n) selects the printer's character table. coerceIn keeps n within
            // one byte, so 300 becomes 255. toByte then stores 255 as -1, which is the same bit
            // pattern on the wire.
            out.write(byteArrayOf(0x1b, 0x74, escTCode.coerceIn(0, 255).toByte()))
            val name = printerName.trim()
            // The printer name is encoded with the same code page; a blank name yields only CRLF.
            out.write(ThermalEscPosProfile.encode("$name\r\n", escPosCodePage))
            // Full uppercase and lowercase Cyrillic lines let the user see on paper whether the
            // chosen table matches the encoding.
            val line1 = ThermalEscPosProfile.encode(
                "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЬЮЯ\r\n",
                escPosCodePage,
            )
            out.write(line1)
            out.write(
                ThermalEscPosProfile.encode(
                    "абвгдежзийклмнопрстуфхцчшщъьюя\r\n",
                    escPosCodePage,
                ),
            )
            out.write(byteArrayOf())
            out.write(byteArrayOf(0x0a))
        }
        return out.toByteArray()
    }

    /** Datecs пакет: [канал][команда][дължина hi][дължина lo][данни]. */
    private const val DATECS_CHANNEL_PRINTER = 0x01
    /**
     * Command codes go in the second header byte of a request packet.
     */
    private const val DATECS_CMD_SEND_DATA = 0x02
    private const val DATECS_CMD_GET_STATUS = 0x04
    /**
     * Replies set this bit in the channel byte: 0x01 or 0x80 gives 0x81, which the reply checks
     * compare against.
     */
    private const val DATECS_RESPONSE_FLAG = 0x80

    /**
     * Builds the 4-byte header followed by the data. Byte 0 is the channel masked to 7 bits, which
     * leaves bit 7 for the reply flag. Byte 1 is the command, and bytes 2 and 3 hold the data
     * length big-endian. For example, 1800 bytes of data give length bytes 0x07 0x08, since 1800 =
     * 0x708. Empty data gives a bare 4-byte packet, which is how GET_STATUS is sent. More than
     * 2048 bytes makes require throw IllegalArgumentException.
     */
    private fun datecsWrapPacket(channel: Int, command: Int, data: ByteArray): ByteArray {
        require(data.size <= 2048) { "Datecs packet data max 2048" }
        val packet = ByteArray(4 + data.size)
        packet[0] = (channel and 0x7f).toByte()
        packet[1] = command.toByte()
        packet[2] = ((data.size shr 8) and 0xff).toByte()
        packet[3] = (data.size and 0xff).toByte()
        System.arraycopy(data, 0, packet, 4, data.size)
        return packet
    }

    /**
     * Reads BluetoothSocket's private "mSocket" field by reflection and sets a read timeout on its
     * LocalSocket. Any failure is swallowed, such as a missing field, refused access or a null or
     * different type. In that case the socket keeps whatever read timeout it already had.
     */
    private fun applyBluetoothReadTimeoutMs(socket: BluetoothSocket, ms: Int) {
        runCatching {
            val f = BluetoothSocket::class.java.getDeclaredField("mSocket")
            f.isAccessible = true
            (f.get(socket) as? LocalSocket)?.soTimeout = ms
        }
    }

    /**
     * Reads one reply packet and returns it with its 4-byte header included, so callers check
     * resp[0] and resp[1] directly. Both loops repeat because InputStream.read may return fewer
     * bytes than asked for. End of stream at any point throws IOException.
     */
    private fun readDatecsPacket(inp: InputStream): ByteArray {
        val header = ByteArray(4)
        var off = 0
        while (off < 4) {
            val r = inp.read(header, off, 4 - off)
            if (r < 0) throw IOException("EOF при четене на Datecs заглавка")
            off += r
        }
        // Masking with 0xff stops sign extension of bytes of 0x80 and above. For example, header
        // bytes 0x01 0x00 give a length of 256.
        val len = ((header[2].toInt() and 0xff) shl 8) or (header[3].toInt() and 0xff)
        // Rejects lengths over 4096 before allocating, so a garbled header cannot size a large
        // buffer.
        if (len > 4096) throw IOException("Datecs пакет твърде дълъг")
        val all = ByteArray(4 + len)
        System.arraycopy(header, 0, all, 0, 4)
        off = 0
        while (off < len) {
            val r = inp.read(all, 4 + off, len - off)
            if (r < 0) throw IOException("EOF при Datecs данни")
            off += r
        }
        return all
    }

    /**
     * Probes for packet mode with an 800 ms read timeout. It sends an empty GET_STATUS and returns
     * true only when a reply arrives with channel byte 0x81 and the low bit of the second byte
     * clear. A read error, an end of stream or a timeout gives false. The write itself is outside
     * the try, so write failures reach the caller; every caller here wraps this call in
     * runCatching.
     */
    private fun datecsProbeProtocolMode(socket: BluetoothSocket): Boolean {
        applyBluetoothReadTimeoutMs(socket, 800)
        val inp = socket.inputStream
        val out = socket.outputStream
        out.write(datecsWrapPacket(DATECS_CHANNEL_PRINTER, DATECS_CMD_GET_STATUS, ByteArray(0)))
        out.flush()
        val resp = try {
            readDatecsPacket(inp)
        } catch (e: Exception) {
            return false
        }
        if (resp.isEmpty()) return false
        if ((resp[0].toInt() and 0xff) != (DATECS_CHANNEL_PRINTER or DATECS_RESPONSE_FLAG)) return false
        // The low bit of the second reply byte is treated as a refusal flag; 0 means the printer
        // accepted.
        return (resp[1].toInt() and 0x01) == 0
    }

    /** Изпраща ESC/POS, опакован в Datecs пакети (DIP Sw4 = ON). */
    private fun tryDatecsProtocolPrint(
        socket: BluetoothSocket,
        escposPayload: ByteArray,
        skipProbe: Boolean = false,
    ): Boolean {
        // The probe is skipped when the caller forces packet mode or has already probed on this
        // socket, as printDatecsSetup does.
        if (!skipProbe && !datecsProbeProtocolMode(socket)) return false
        // Raises the reply timeout to 4000 ms for data packets after the probe's 800 ms.
        applyBluetoothReadTimeoutMs(socket, 4000)
        val inp = socket.inputStream
        val out = socket.outputStream
        // Chunks stay below the 2048-byte limit of datecsWrapPacket. For example, a 4000-byte
        // payload goes as 1800, 1800 and 400 bytes, and each packet waits for its own reply before
        // the next is sent. An empty payload sends no packets and still returns true.
        val maxChunk = 1800
        var pos = 0
        while (pos < escposPayload.size) {
            val chunkEnd = minOf(pos + maxChunk, escposPayload.size)
            val chunk = escposPayload.copyOfRange(pos, chunkEnd)
            out.write(datecsWrapPacket(DATECS_CHANNEL_PRINTER, DATECS_CMD_SEND_DATA, chunk))
            out.flush()
            // Read failures here propagate to the caller rather than returning false.
            val resp = readDatecsPacket(inp)
            if (resp.isEmpty()) return false
            if ((resp[0].toInt() and 0xff) != (DATECS_CHANNEL_PRINTER or DATECS_RESPONSE_FLAG)) return false
            // A refused chunk ends the send; chunks sent before it are not taken back.
            if ((resp[1].toInt() and 0x01) != 0) return false
            pos = chunkEnd
        }
        // Waits 400 ms before reporting success; every caller closes the socket right after this
        // returns.
        Thread.sleep(400)
        return true
    }

    /**
     * Writes, flushes and then blocks the calling thread for postSendDelayMs. Zero or negative
     * values skip the sleep.
     */
    private fun writeRawPayload(out: OutputStream, payload: ByteArray, postSendDelayMs: Int) {
        out.write(payload)
        out.flush()
        if (postSendDelayMs > 0) Thread.sleep(postSendDelayMs.toLong())
    }

    private fun writeRawThermalTest(out: OutputStream) {
        // Sends the test page with the default code page and no printer name, then waits 450 ms.
        writeRawPayload(out, buildThermalTestPayload(), 450)
    }

    private fun isBluetoothPrinterType(printerType: String): Boolean {
        // Type matching is case-insensitive; any type not listed here takes the LAN path in
        // sendRawPrinterData.
        val t = printerType.uppercase(Locale.US)
        return t == "BLUETOOTH" || t == "LABEL_BT" || t == ""
    }

    private fun isPrivateLanHost(host: String): Boolean {
        val h = host.trim().lowercase(Locale.US)
        if (h.startsWith("") || h.startsWith("10.")) return true
        if (h.startsWith("172.")) {
            // For a "172." host, the second octet is the text between the first and second dots.
            // Non-numeric text returns false, and only 16..31 returns true.
            val second = h.substringAfter('.').substringBefore('.').toIntOrNull() ?: return false
            return second in 16..31
        }
        // Loopback names are also treated as local.
        return h == "localhost" || h.startsWith("127.")
    }

    /**
     * Collects every network whose capabilities report Wi‑Fi transport. Networks without
     * capabilities are skipped, and the list is empty when no Wi‑Fi network is known.
     */
    private fun wifiNetworksForLanBind(cm: ConnectivityManager): List<Network> {
        val out = ArrayList<Network>()
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) out.add(net)
        }
        return out
    }

    /**
     * Пробва първо мрежата по подразбиране, а при частен LAN адрес — и Wi‑Fi мрежите.
     */
    private fun openLanSocket(context: Context, host: String, port: Int, timeoutMs: Int): Socket {
        // The first attempt uses the default network. On success the connected socket is returned,
        // and the caller owns it and must close it.
        val plainSocket = Socket()
        try {
            plainSocket.connect(InetSocketAddress(host, port), timeoutMs)
            return plainSocket
        } catch (first: Exception) {
            // The failed socket is closed before any retry, and each retry uses a new Socket.
            runCatching { plainSocket.close() }
            // Non-private hosts get no Wi‑Fi retry; the original error is rethrown.
            if (!isPrivateLanHost(host)) throw first
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: throw first
            for (net in wifiNetworksForLanBind(cm)) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                var s: Socket? = null
                try {
                    s = Socket()
                    // Binding must happen before connect. It routes this socket over the given
                    // Wi‑Fi network even when the default network is another one, such as mobile
                    // data.
                    net.bindSocket(s)
                    s.connect(InetSocketAddress(host, port), timeoutMs)
                    return s
                } catch (ignored: Exception) {
                    // A failure on one network only closes that socket, and the loop moves on to
                    // the next network.
                    runCatching { s?.close() }
                }
            }
            // When every Wi‑Fi attempt fails, the error from the default-network attempt is
            // thrown, so callers map the first failure to a message.
            throw first
        }
    }

    /** Сурови ESC/POS байтове. Връща null при успех. */
    fun sendRawPrinterData(
        context: Context,
        printerType: String,
        address: String,
        data: ByteArray,
        postSendDelayMs: Int = 450,
        escPosProtocol: String = "AUTO",
    ): String? {
        // Returns null on success and a user-facing message on failure. The trimmed address is a
        // MAC for Bluetooth types and "host[:port]" otherwise.
        val addr = address.trim()
        return if (isBluetoothPrinterType(printerType)) {
            sendBluetoothRawPayload(context, addr, data, postSendDelayMs, escPosProtocol)
        } else {
            sendLanRawPayload(context, addr, data, postSendDelayMs)
        }
    }

    /**
     * Same as sendRawPrinterData with a fixed 450 ms pause after the write.
     */
    fun sendThermalEscPos(
        context: Context,
        printerType: String,
        address: String,
        data: ByteArray,
        escPosProtocol: String = "AUTO",
    ): String? = sendRawPrinterData(context, printerType, address, data, postSendDelayMs = 450, escPosProtocol)

    private fun sendBluetoothRawPayload(
        context: Context,
        macAddress: String,
        data: ByteArray,
        postSendDelayMs: Int,
        escPosProtocol: String = "AUTO",
    ): String? {
        // From Android 12 (API 31), BLUETOOTH_CONNECT is a runtime permission. Without it the
        // method returns a message before touching the adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return "Нужно е разрешение „Bluetooth“ (връзка)."
            }
        }
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bm?.adapter ?: return "Bluetooth не е наличен на устройството."
        if (!adapter.isEnabled) return "Включете Bluetooth."
        // getRemoteDevice throws for a malformed MAC; runCatching turns that into null, which
        // becomes the "invalid MAC" message.
        val device = runCatching { adapter.getRemoteDevice(macAddress.trim()) }.getOrNull()
            ?: return "Невалиден MAC адрес."
        val uuid = UUID.fromString("")
        // A failure to create the socket is reported with the exception's message.
        val socketResult = runCatching { device.createRfcommSocketToServiceRecord(uuid) }
        if (socketResult.isFailure) {
            return "Неуспешен сокет: ${socketResult.exceptionOrNull()?.message}"
        }
        var socket = socketResult.getOrThrow()
        return try {
            try {
                // The first connect uses the secure RFCOMM socket. If it fails, that socket is
                // closed and an insecure socket to the same service is tried. If the second
                // connect also fails, the first exception is rethrown so the message reflects the
                // original failure.
                socket.connect()
            } catch (e: Exception) {
                runCatching { socket.close() }
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid)
                try {
                    socket.connect()
                } catch (ignored: Exception) {
                    throw e
                }
            }
            // Protocol choice: forceEscPos skips packet mode entirely, and forceDatecs sends
            // packets without probing. Otherwise the probe decides. Any exception inside the
            // packet attempt counts as false and leads to a raw write of the whole data.
            val forceEscPos = ThermalEscPosProfile.forceRawEscPos(escPosProtocol)
            val forceDatecs = ThermalEscPosProfile.forceDatecsProtocol(escPosProtocol)
            val datecsOk = !forceEscPos && runCatching {
                tryDatecsProtocolPrint(socket, data, skipProbe = forceDatecs)
            }.getOrDefault(false)
            if (datecsOk) {
                // Данните вече са изпратени като Datecs пакети — не пращаме сурово копие.
            } else {
                writeRawPayload(socket.outputStream, data, postSendDelayMs)
            }
            // Null means success. The finally block closes the socket on every path, including
            // after an exception message is built.
            null
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun parseLanHostPort(ipAndPort: String): Pair<String, Int>? {
        val trimmed = ipAndPort.trim()
        if (trimmed.isEmpty()) return null
        val host: String
        val port: Int
        if (trimmed.contains(":")) {
            val idx = trimmed.lastIndexOf(':')
            host = trimmed.substring(0, idx).trim()
            port = trimmed.substring(idx + 1).trim().toIntOrNull() ?: return null
        } else {
            host = trimmed
            port = 9100
        }
        if (host.isEmpty()) return null
        return host to port
    }

    private fun sendLanRawPayload(
        context: Context,
        ipAndPort: String,
        data: ByteArray,
        postSendDelayMs: Int,
    ): String? {
        // A blank input gets the "missing address" message, and anything else that fails to parse
        // gets "invalid address or port".
        val parsed = parseLanHostPort(ipAndPort)
            ?: return if (ipAndPort.isBlank()) {
                "Липсва адрес."
            } else {
                "Невалиден адрес или порт."
            }
        val host = parsed.first
        val port = parsed.second
        // `use` closes the socket after the write. Only an exception produces text, so success
        // returns null. Timeout and refused connection get their own messages, and any other error
        // shows its message or class name.
        return runCatching {
            openLanSocket(context, host, port, timeoutMs = 15_000).use { socket ->
                writeRawPayload(socket.outputStream, data, postSendDelayMs)
            }
        }.exceptionOrNull()?.let { e ->
            when (e) {
                is SocketTimeoutException -> "Таймаут към $host:$port"
                is ConnectException ->
                    "Няма връзка към $host:$port. Проверете IP, порт 9100 и firewall."
                else -> e.message ?: e.javaClass.simpleName
            }
        }
    }

    /** Име на базата от GET /api/manager/info на мениджъра. */
    fun fetchManagerDatabaseName(host: String, port: String): String? =
        fetchManagerInfo(host, port)?.databaseName

    /**
     * Blocking GET with no token. A new OkHttpClient with 8-second connect and read timeouts is
     * built on each call. A non-2xx status, unparseable JSON or any network error all yield null
     * through runCatching. For example, {"database_name":" Shop ","goods_count":120} gives
     * ManagerInfoSnapshot("Shop", 120).
     */
    fun fetchManagerInfo(host: String, port: String): ManagerInfoSnapshot? {
        val h = host.trim()
        val prt = port.trim().ifEmpty { "18701" }
        if (h.isEmpty()) return null
        val url = "http://$h:$prt/api/manager/info"
        return runCatching {
            val client = OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
            // `use` closes the response body on every path.
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val body = resp.body?.string().orEmpty()
                val root = JSONObject(body)
                val db = root.optString("database_name", "").trim().ifEmpty { null }
                // A missing or JSON-null goods_count gives null. A non-numeric value gets optInt's
                // -1 fallback, and any negative number is then dropped to null.
                val count = if (!root.has("goods_count") || root.isNull("goods_count")) {
                    null
                } else {
                    root.optInt("goods_count", -1).takeIf { it >= 0 }
                }
                ManagerInfoSnapshot(db, count)
            }
        }.getOrNull()
    }

    /**
     * Добавя към съобщението препоръки според броя стоки, отчетен от мениджъра.
     * Връща (текст за диалог, database_name от /api/manager/info ако има).
     */
    fun appendCatalogDeviceAdvice(
        context: Context,
        pingDetail: String,
        managerIp: String,
        managerPort: String,
    ): Pair<String, String?> {
        // Makes its own call to /api/manager/info. When that fails, the advice is built with a
        // null goods count and null is returned as the database name.
        val info = fetchManagerInfo(managerIp, managerPort)
        val advice = CatalogDeviceAdvice.buildAdviceBlock(context, info?.goodsCount).trim()
        val full = if (advice.isEmpty()) {
            // Blank advice leaves the ping text unchanged apart from trailing whitespace;
            // otherwise the advice follows after one empty line.
            pingDetail.trimEnd()
        } else {
            pingDetail.trimEnd() + "\n\n" + advice
        }
        return full to info?.databaseName
    }

    /** POST /api/device/resolve към мениджъра. Връща текст за диалог. */
    fun pingManagerApi(managerIp: String, managerPort: String, context: Context): String {
        // Blocking call, meant for a background thread. It validates input, registers the device
        // via POST /api/device/resolve, stores any device id and token returned, and builds a
        // dialog line.
        val h = managerIp.trim()
        val prt = managerPort.trim().ifEmpty { "18701" }
        if (h.isEmpty()) return "Въведете IP адрес на мениджъра."
        val baseUrl = "http://$h:$prt"
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val androidId = DeviceIdentity.getAndroidId(context)
        val deviceName = DeviceIdentity.getDeviceModelLabel()
        var deviceIdNote = ""
        // A device id stored from an earlier resolve is sent back with the request.
        val storedDeviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
        // A blank ANDROID_ID aborts before any network call.
        if (androidId.isBlank()) return "Липсва ANDROID_ID на устройството."
        val url = baseUrl.trimEnd(*charArrayOf()) + "/api/device/resolve"
        val json = JSONObject()
        json.put("android_id", androidId)
        json.put("app_name", "FastGett")
        json.put("device_name", deviceName)
        if (storedDeviceId.isNotBlank()) json.put("manager_device_id", storedDeviceId)
        // The body is sent as UTF-8 JSON.
        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        return runCatching {
            val client = OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .build()
            client.newCall(Request.Builder().url(url).post(body).build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A non-2xx answer shows the status code and the first 180 characters of the body.
                if (!resp.isSuccessful) return@use "HTTP ${resp.code}: ${text.take(180)}"
                // Unparseable JSON throws here and ends in the "Грешка:" branch below.
                val root = JSONObject(text)
                val valid = root.optBoolean("valid", false)
                val message = root.optString("message", "")
                val deviceId = root.optString("device_id", "").trim()
                val deviceToken = root.optString("device_token", "").trim()
                // The device id and token are each saved only when non-empty, so an empty field
                // keeps the stored value. apply() writes asynchronously.
                if (deviceId.isNotEmpty() || deviceToken.isNotEmpty()) {
                    val editor = prefs.edit()
                    if (deviceId.isNotEmpty()) editor.putString("manager_device_id", deviceId)
                    if (deviceToken.isNotEmpty()) editor.putString("device_token", deviceToken)
                    editor.apply()
                }
                // The issued device id is appended to either result message.
                if (deviceId.isNotEmpty()) {
                    deviceIdNote = " Издаден DeviceID: $deviceId."
                }
                // "valid" only picks the wording; in both branches the server's message follows.
                if (valid) {
                    "Връзката е ОК. Устройството е активно: $message$deviceIdNote"
                } else {
                    "Сървърът отговаря. $message$deviceIdNote"
                }
            }
        }.getOrElse { e ->
            when (e) {
                is UnknownHostException -> "Неуспешна връзка: непознат хост."
                is SocketTimeoutException -> ""
                is ConnectException ->
                    "Отказана връзка. Проверете дали мениджърът слуша на порта."
                else -> "Грешка: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /** Отваря RFCOMM сокет към принтера. Връща (сокет, null) или (null, грешка). */
    private fun openBluetoothPrinterSocket(context: Context, macAddress: String): Pair<BluetoothSocket?, String?> {
        // Uses the same checks and secure-then-insecure connect as sendBluetoothRawPayload. On
        // success it returns an open socket that the caller must close. On failure the socket is
        // already closed and only the message is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return null to "Нужно е разрешение „Bluetooth“ (връзка)."
            }
        }
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bm?.adapter ?: return null to "Bluetooth не е наличен на устройството."
        if (!adapter.isEnabled) return null to "Включете Bluetooth."
        val device = runCatching { adapter.getRemoteDevice(macAddress.trim()) }.getOrNull()
            ?: return null to "Невалиден MAC адрес."
        val uuid = UUID.fromString("")
        val socketResult = runCatching { device.createRfcommSocketToServiceRecord(uuid) }
        if (socketResult.isFailure) {
            return null to "Неуспешен сокет: ${socketResult.exceptionOrNull()?.message}"
        }
        var socket = socketResult.getOrThrow()
        return try {
            try {
                socket.connect()
            } catch (e: Exception) {
                runCatching { socket.close() }
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid)
                try {
                    socket.connect()
                } catch (ignored: Exception) {
                    throw e
                }
            }
            socket to null
        } catch (e: Exception) {
            runCatching { socket.close() }
            null to (e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * ok tells whether the check or print succeeded; message is the text for the user.
     */
    data class PrinterSetupResult(
        val ok: Boolean,
        val message: String,
    )

    /** Проверява Datecs protocol mode (DIP Sw4 = ON) с GET_STATUS по Bluetooth RFCOMM. */
    fun verifyDatecsProtocolMode(context: Context, printerType: String, address: String): PrinterSetupResult {
        /**
         * Accepts only the "BLUETOOTH" type, case-insensitive; printDatecsSetup also accepts
         * "DATECS".
         */
        if (printerType.uppercase(Locale.US) != "BLUETOOTH") {
            return PrinterSetupResult(
                false,
                "Datecs protocol mode е само за Bluetooth. За LAN изберете RAW ESC/POS.",
            )
        }
        val addr = address.trim()
        if (addr.isEmpty()) {
            return PrinterSetupResult(false, "Липсва Bluetooth адрес.")
        }
        val (socket, error) = openBluetoothPrinterSocket(context, addr)
        if (error != null) return PrinterSetupResult(false, error)
        if (socket == null) return PrinterSetupResult(false, "Неуспешна Bluetooth връзка.")
        return try {
            // runCatching turns probe exceptions, including write failures, into a plain "no
            // answer" result.
            val ok = runCatching { datecsProbeProtocolMode(socket) }.getOrDefault(false)
            if (ok) {
                PrinterSetupResult(
                    true,
                    "Datecs протокол потвърден. Записано: Datecs + CP1251 t=17.",
                )
            } else {
                PrinterSetupResult(
                    false,
                    "Няма отговор в Datecs protocol mode. Изберете RAW ESC/POS или проверете DIP Sw4.",
                )
            }
        } catch (e: Exception) {
            PrinterSetupResult(false, e.message ?: e.javaClass.simpleName)
        } finally {
            // The socket is closed whatever the outcome.
            runCatching { socket.close() }
        }
    }

    /**
     * Datecs setup (DPP-250, DIP Sw4 = ON): confirms protocol mode over Bluetooth and prints the
     * test page in Datecs packets with CP1251 (ESC t 17). On success the caller stores the printer
     * as DATECS with code page CP1251_DATECS.
     */
    fun printDatecsSetup(context: Context, printerType: String, address: String): PrinterSetupResult {
        if (printerType.uppercase(Locale.US) !in setOf("BLUETOOTH", "DATECS")) {
            return PrinterSetupResult(false, "Datecs protocol mode е само за Bluetooth. За LAN изберете RAW ESC/POS.")
        }
        val addr = address.trim()
        if (addr.isEmpty()) return PrinterSetupResult(false, "Липсва Bluetooth адрес.")
        val (socket, error) = openBluetoothPrinterSocket(context, addr)
        if (error != null) return PrinterSetupResult(false, error)
        if (socket == null) return PrinterSetupResult(false, "Неуспешна Bluetooth връзка.")
        return try {
            // Probes once and then prints with skipProbe, so GET_STATUS is not sent twice on the
            // same socket. Exceptions from the print are not caught inline; the catch block turns
            // them into a message.
            if (!runCatching { datecsProbeProtocolMode(socket) }.getOrDefault(false)) {
                PrinterSetupResult(false, "Няма отговор в Datecs protocol mode. Изберете RAW ESC/POS или проверете DIP Sw4.")
            } else if (tryDatecsProtocolPrint(socket, buildThermalTestPayload("CP1251_DATECS", "Datecs"), skipProbe = true)) {
                PrinterSetupResult(true, "Datecs протокол потвърден, тестът е отпечатан. Записано: Datecs + CP1251 t=17.")
            } else {
                PrinterSetupResult(false, "Принтерът отказа данните в Datecs protocol mode.")
            }
        } catch (e: Exception) {
            PrinterSetupResult(false, e.message ?: e.javaClass.simpleName)
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * First step after the licence is confirmed: the stored object (warehouse) must still exist on
     * the Manager, else the first allowed live one (or the first live one) is stored in its place;
     * the stored maximum discount is kept within 0..100 (0 when missing). Failures leave the
     * settings as they are.
     */
    suspend fun verifyAndSeedWarehouseOrDiscount(context: Context, api: MicroinvestApiService) {
        // Any failure in the location check is only logged and leaves object_id and object_name
        // untouched.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        runCatching {
            val resp = withContext(Dispatchers.IO) { api.getLocations() }
            // Entries marked deleted never qualify.
            val live = resp.body()?.filter { !it.deleted }.orEmpty()
            if (resp.isSuccessful && live.isNotEmpty()) {
                val objectId = prefs.getInt("object_id", -1)
                // The comma list is parsed leniently: "3, 7,x" gives [3, 7].
                val allowed = prefs.getString("allowed_object_ids", "").orEmpty()
                    .split(',').mapNotNull { it.trim().toIntOrNull() }
                // Selection order: first the stored object_id if it is still live. Next comes the
                // first live entry whose id is in the allowed list. Last comes the first live
                // entry, but only when the allowed list is empty. For example, stored id 5 not
                // live and allowed [3, 7] with 7 live stores 7. When none of these matches,
                // nothing is written.
                val current = live.firstOrNull { it.id == objectId }
                    ?: live.firstOrNull { it.id in allowed }
                    ?: live.first().takeIf { allowed.isEmpty() }
                if (current != null) {
                    prefs.edit().putInt("object_id", current.id).putString("object_name", current.name).apply()
                }
            }
        }.onFailure { Log.w("FastGett", "warehouse check failed: ${it.message}") }
        // Runs even when the location check failed. For example, 150 becomes 100, -5 becomes 0,
        // and a missing value becomes 0.
        val discount = prefs.getFloat("max_discount_percent", 0f)
        prefs.edit().putFloat("max_discount_percent", discount.coerceIn(0f, 100f)).apply()
    }

    /**
     * Puts the Manager's customers (partners) into the offline nomenclature cache when it holds
     * none yet, so customers can be chosen without a connection. Failures are only logged.
     */
    suspend fun ensureOnlineCustomerCached(context: Context) {
        // Any non-blank "partners" value counts as already cached, and its content is not checked.
        val offline = context.getSharedPreferences("offline_nomenclature", Context.MODE_PRIVATE)
        if (!offline.getString("partners", null).isNullOrBlank()) return
        runCatching {
            val resp = withContext(Dispatchers.IO) { RetrofitClient.apiService.getPartners() }
            val partners = resp.body()
            // Caches only a successful, non-empty list; an empty answer leaves the cache empty for
            // the next call.
            if (resp.isSuccessful && !partners.isNullOrEmpty()) {
                offline.edit().putString("partners", Gson().toJson(partners)).apply()
            }
        }.onFailure { Log.w("FastGett", "customer cache failed: ${it.message}") }
    }

    /** Печат на калибрационна страница за кодовите страници (RAW ESC/POS). */
    fun printCodePageCalibration(context: Context, printerType: String, address: String): PrinterSetupResult {
        // Needs a non-blank address. It passes "RAW" as the protocol string to sendThermalEscPos,
        // and the result depends on that function's returned error.
        val addr = address.trim()
        if (addr.isEmpty()) return PrinterSetupResult(false, "Липсва адрес на принтера.")
        val error = sendThermalEscPos(
            context,
            printerType,
            addr,
            ThermalEscPosProfile.buildCodePageCalibrationPayload(),
            "RAW",
        )
        return if (error == null) PrinterSetupResult(true, "") else PrinterSetupResult(false, error)
    }

    /** Връща текст за диалог: резултат от теста, хинт или грешка. */
    fun testBluetoothPrinter(
        context: Context,
        macAddress: String,
        escPosProtocol: String = "AUTO",
        escPosCodePage: String = "CP1251_DATECS",
        printerName: String = "",
    ): String? {
        // Uses the same permission checks, adapter checks and secure-then-insecure connect as
        // sendBluetoothRawPayload. It sends a test page built from the given code page and printer
        // name instead of caller data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return "Нужно е разрешение „Bluetooth“ (връзка)."
            }
        }
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bm?.adapter ?: return "Bluetooth не е наличен на устройството."
        if (!adapter.isEnabled) return "Включете Bluetooth."
        val device = runCatching { adapter.getRemoteDevice(macAddress.trim()) }.getOrNull()
            ?: return "Невалиден MAC адрес."
        val uuid = UUID.fromString("")
        val socketResult = runCatching { device.createRfcommSocketToServiceRecord(uuid) }
        if (socketResult.isFailure) {
            return "Неуспешен сокет: ${socketResult.exceptionOrNull()?.message}"
        }
        var socket = socketResult.getOrThrow()
        return try {
            try {
                socket.connect()
            } catch (e: Exception) {
                runCatching { socket.close() }
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid)
                try {
                    socket.connect()
                } catch (ignored: Exception) {
                    throw e
                }
            }
            val payload = buildThermalTestPayload(escPosCodePage, printerName)
            val forceEscPos = ThermalEscPosProfile.forceRawEscPos(escPosProtocol)
            val forceDatecs = ThermalEscPosProfile.forceDatecsProtocol(escPosProtocol)
            // As in sendBluetoothRawPayload, a false result or an exception from the packet
            // attempt leads to a raw write of the whole test page.
            val datecsOk = !forceEscPos && runCatching {
                tryDatecsProtocolPrint(socket, payload, skipProbe = forceDatecs)
            }.getOrDefault(false)
            if (datecsOk) {
                "Свързано. Datecs protocol mode " +
                    "(DPP-250, DIP Sw4=ON): тестът е изпратен като пакети."
            } else {
                writeRawPayload(socket.outputStream, payload, 450)
                if (forceEscPos) {
                    "Свързано. RAW ESC/POS (Rongta / мобилен). Ако няма печат, проверете хартията и BT сдвояването."
                } else {
                    ""
                }
            }
        } catch (e: Exception) {
            "Неуспешен Bluetooth: ${e.message ?: e.javaClass.simpleName}\nВключете принтера и проверете сдвояването."
        } finally {
            // The socket is closed on every path.
            runCatching { socket.close() }
        }
    }

    /** Връща текст за диалог: успех или грешка. */
    fun testLanPrinter(
        context: Context,
        ipAndPort: String,
        printerName: String = "",
    ): String {
        // Parses "host[:port]" as parseLanHostPort does, with 9100 as the default port. It sends
        // the test page with the default code page and the given name, and returns a success line
        // or a message for the error.
        val parsed = parseLanHostPort(ipAndPort)
            ?: return if (ipAndPort.isBlank()) {
                "Липсва адрес."
            } else {
                "Невалиден адрес или порт."
            }
        val host = parsed.first
        val port = parsed.second
        return runCatching {
            openLanSocket(context, host, port, timeoutMs = 15_000).use { socket ->
                writeRawPayload(
                    socket.outputStream,
                    buildThermalTestPayload(printerName = printerName),
                    450,
                )
            }
            "Свързано към $host:$port. Изпратен е тестов текст (ASCII + опит за кирилица)."
        }.getOrElse { e ->
            when (e) {
                is SocketTimeoutException -> "Таймаут към $host:$port"
                is ConnectException ->
                    "Няма връзка към $host:$port (принтерът или портът?)."
                else -> e.message ?: e.javaClass.simpleName
            }
        }
    }
}
