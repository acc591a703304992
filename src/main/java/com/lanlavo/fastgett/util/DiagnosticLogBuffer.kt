package com.lanlavo.fastgett.util

import android.content.Context
import android.os.Process
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Process-wide ring buffer of the app's recent log lines for the diagnostics export. [start]
 * follows this process's logcat on a daemon thread and records uncaught exceptions (also kept in
 * a file, so the export after a crash still shows it). Starting twice does nothing.
 */
object DiagnosticLogBuffer {
    private const val MAX_LINES = 2000
    private const val CRASH_FILE = "last_crash.txt"
    private val lines = ArrayDeque<String>()
    @Volatile private var started = false
    private var crashFile: File? = null

    fun start(context: Context) {
        synchronized(this) {
            if (started) return
            started = true
        }
        crashFile = File(context.applicationContext.filesDir, CRASH_FILE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            val text = "${stamp()} FATAL in ${thread.name}: ${error.stackTraceToString()}"
            append("CRASH", text)
            runCatching { crashFile?.writeText(text) }
            previous?.uncaughtException(thread, error)
        }
        Thread({ followLogcat() }, "diagnostic-logcat").apply { isDaemon = true }.start()
    }

    private fun followLogcat() {
        runCatching {
            val proc = ProcessBuilder("logcat", "-v", "time", "--pid=${Process.myPid()}")
                .redirectErrorStream(true).start()
            proc.inputStream.bufferedReader().useLines { seq -> seq.forEach { addLine(it) } }
        }.onFailure { append("DiagnosticLogBuffer", "logcat not available: ${it.message}") }
    }

    fun append(tag: String, message: String) = addLine("${stamp()} $tag: $message")

    private fun addLine(line: String) {
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    fun snapshot(): List<String> = synchronized(lines) { lines.toList() }

    /** Text of the last recorded crash, from this or an earlier run. */
    fun lastCrash(): String? = crashFile?.takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }

    private fun stamp(): String = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
}
