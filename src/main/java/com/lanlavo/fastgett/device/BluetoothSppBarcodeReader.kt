/*
 * A single daemon worker thread owns the scanner connection. The shared lock guards worker and
 * socket, and a thread keeps working only while it is still the recorded worker. start and stop
 * retire an old loop by replacing or clearing that field and closing its socket, which makes a
 * blocked read fail. Barcodes and errors reach the caller through a main-looper Handler.
 */
package com.lanlavo.fastgett.device

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Bluetooth barcode scanner in SPP mode: connects to the paired scanner at an address, reads its
 * lines (each scan ends with CR and/or LF) and hands each non-blank one to onBarcode on the main
 * thread. A lost connection is retried until [stop]; errors go to onError on the main thread.
 */
class BluetoothSppBarcodeReader(context: Context) {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var worker: Thread? = null
    private var socket: BluetoothSocket? = null

    fun start(address: String, onBarcode: (String) -> Unit, onError: (String) -> Unit) {
        // Stopping first leaves at most one current loop, because the old thread no longer matches
        // worker and ends.
        stop()
        val thread = Thread({ runLoop(address.trim(), onBarcode, onError) }, "bt-spp-scanner")
        thread.isDaemon = true
        // worker is set before the thread starts, so the new thread's first isCurrent() check is
        // already true.
        synchronized(lock) { worker = thread }
        thread.start()
    }

    /** Safe to call at any time and more than once. */
    fun stop() {
        synchronized(lock) {
            worker?.interrupt()
            worker = null
            // Closing here makes a read blocked in the worker throw; runCatching swallows any
            // error from close.
            runCatching { socket?.close() }
            socket = null
        }
    }

    private fun isCurrent(): Boolean = synchronized(lock) { worker === Thread.currentThread() }

    private fun report(onError: (String) -> Unit, message: String) {
        // Errors from a retired thread are dropped, so an old loop never reports after stop or a
        // new start.
        if (isCurrent()) main.post { onError(message) }
    }

    @SuppressLint("MissingPermission")
    private fun runLoop(address: String, onBarcode: (String) -> Unit, onError: (String) -> Unit) {
        // From Android 12 connecting needs BLUETOOTH_CONNECT at runtime; without it the loop
        // reports once and ends with no retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) return report(onError, "Нужно е разрешение „Bluetooth“ (връзка).")
        val adapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return report(onError, "Bluetooth не е наличен на устройството.")
        val device = runCatching { adapter.getRemoteDevice(address) }.getOrNull()
            ?: return report(onError, "Невалиден адрес на скенера.")
        while (isCurrent()) {
            try {
                if (!adapter.isEnabled) throw java.io.IOException("Включете Bluetooth.")
                // The serial-port service id stays blank, as in SettingsDiagnostics (see README).
                val sppUuid = UUID.fromString("")
                // Tries a secure RFCOMM socket first, then an insecure one; if that also fails,
                // its exception goes to the catch below.
                val s = runCatching { device.createRfcommSocketToServiceRecord(sppUuid).also { it.connect() } }
                    .getOrElse { device.createInsecureRfcommSocketToServiceRecord(sppUuid).also { it.connect() } }
                synchronized(lock) {
                    // stop or a new start may have run during connect, so the fresh socket is
                    // closed and never published.
                    if (worker !== Thread.currentThread()) { runCatching { s.close() }; return }
                    socket = s
                }
                val line = StringBuilder()
                val input = s.inputStream
                while (isCurrent()) {
                    val b = input.read()
                    if (b < 0) throw java.io.IOException("Скенерът прекъсна връзката.")
                    // Each byte becomes one char, so only single-byte text passes unchanged.
                    // "123\r\n" posts "123" at \r; the \n then gives an empty line, which is
                    // skipped.
                    val c = b.toChar()
                    if (c == '\r' || c == '\n') {
                        val code = line.toString().trim()
                        line.setLength(0)
                        if (code.isNotEmpty() && isCurrent()) main.post { onBarcode(code) }
                    } else {
                        line.append(c)
                    }
                }
            } catch (e: Exception) {
                // After stop closed the socket the read fails here, and the thread ends without
                // reporting.
                if (!isCurrent()) return
                report(onError, "Скенер: ${e.message ?: e.javaClass.simpleName}")
                synchronized(lock) { runCatching { socket?.close() }; socket = null }
                // Waits RETRY_MS (2000 ms) before reconnecting; an interrupt from stop during the
                // wait ends the loop.
                try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) { return }
            }
        }
    }

    private companion object {
        const val RETRY_MS = 2000L
    }
}
