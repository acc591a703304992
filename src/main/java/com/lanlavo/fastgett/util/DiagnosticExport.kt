package com.lanlavo.fastgett.util

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import com.lanlavo.fastgett.device.DeviceIdentity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Settings → diagnostics export: writes a text report (app and device, settings without secrets,
 * the last crash, recent log lines) to the cache and opens the share sheet for it.
 */
object DiagnosticExport {
    private val SECRET_KEY = Regex("token|pass|pin|secret|key", RegexOption.IGNORE_CASE)

    suspend fun buildAndShare(activity: ComponentActivity): Result<Unit> = runCatching {
        val file = withContext(Dispatchers.IO) { writeReport(activity) }
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        withContext(Dispatchers.Main) {
            activity.startActivity(Intent.createChooser(send, "Изпрати диагностика"))
        }
    }

    private fun writeReport(context: Context): File {
        val now = Date()
        val dir = File(context.cacheDir, "diagnostics").apply { mkdirs() }
        val file = File(dir, "diagnostics-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".txt")
        val pkg = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        val text = buildString {
            appendLine("Diagnostics ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)}")
            appendLine("App: ${context.packageName} ${pkg?.versionName.orEmpty()} (${pkg?.longVersionCode ?: 0})")
            appendLine("Device: ${DeviceIdentity.getDeviceModelLabel()}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine()
            appendLine("== app_settings")
            appendSettings(context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).all)
            appendLine("== user settings")
            appendSettings(AppUserPreferences.prefs(context).all)
            DiagnosticLogBuffer.lastCrash()?.let {
                appendLine("== last crash")
                appendLine(it)
            }
            appendLine("== log")
            DiagnosticLogBuffer.snapshot().forEach { appendLine(it) }
        }
        file.writeText(text)
        return file
    }

    private fun StringBuilder.appendSettings(all: Map<String, *>) {
        all.toSortedMap().forEach { (k, v) ->
            appendLine(if (SECRET_KEY.containsMatchIn(k)) "$k = ***" else "$k = $v")
        }
        appendLine()
    }
}
