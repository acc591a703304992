/*
 * Rewrites text for the device's printer: typographic quotes, dashes, the ellipsis, no-break
 * spaces and line breaks become ASCII forms or spaces, and characters windows-1251 cannot encode
 * become '?'.
 */
package com.lanlavo.fiscal.eltrade

import java.nio.charset.Charset

/** Текст, който устройството може да отпечата: windows-1251, без управляващи знаци. */
object EltradeText {
    fun forDevice(text: String): String {
        val encoder = Charset.forName("windows-1251").newEncoder()
        val out = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '\u201C', '\u201D', '\u201E', '\u00AB', '\u00BB' -> out.append('"')
                '\u2018', '\u2019', '\u201A' -> out.append('\'')
                '\u2013', '\u2014', '\u2212' -> out.append('-')
                '\u2026' -> out.append("...")
                '\u00A0', '\t', '\n', '\r' -> out.append(' ')
                else -> when {
                    // Tested before canEncode, since windows-1251 encodes control characters too
                    // and they would otherwise pass through.
                    c.code < 0x20 || c.code == 0x7f -> Unit
                    encoder.canEncode(c) -> out.append(c)
                    else -> out.append('?')
                }
            }
        }
        return out.toString()
    }
}
