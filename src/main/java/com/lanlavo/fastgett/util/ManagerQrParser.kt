/*
 * Reads a scanned code's text into a manager IP and port. It accepts a JSON object or a
 * FASTORDER|ip|port line. A missing port defaults to 18701, and a missing IP or any other text
 * gives null.
 */
package com.lanlavo.fastgett.util

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

object ManagerQrParser {
    private val gson = Gson()

    data class Result(
        val managerIp: String,
        val managerPort: String
    )

    fun parse(raw: String): Result? {
        val text = raw.trim()
        if (text.isEmpty()) return null

        if (text.startsWith("{")) {
            // Malformed JSON is swallowed by runCatching and gives null. Text starting with a
            // brace never falls through to the pipe format.
            return runCatching { gson.fromJson(text, ManagerQrPayload::class.java) }
                .getOrNull()
                ?.let {
                    val ip = it.managerIp?.trim().orEmpty()
                    val port = it.managerPort?.trim().orEmpty().ifEmpty { "18701" }
                    if (ip.isEmpty()) null else Result(ip, port)
                }
        }

        if (text.startsWith("FASTORDER|", ignoreCase = true)) {
            // For example, FASTORDER|srv| gives IP srv and port 18701. Fields after the third are
            // ignored.
            val parts = text.split("|")
            if (parts.size >= 3) {
                val ip = parts[1].trim()
                val port = parts[2].trim().ifEmpty { "18701" }
                if (ip.isNotEmpty()) return Result(ip, port)
            }
        }

        return null
    }

    private data class ManagerQrPayload(
        @SerializedName("managerIp") val managerIp: String?,
        @SerializedName("managerPort") val managerPort: String?
    )
}
