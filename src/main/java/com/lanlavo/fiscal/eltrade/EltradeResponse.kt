package com.lanlavo.fiscal.eltrade

import java.nio.charset.Charset

/**
 * Отговор на устройството: данни и 6 байта статус.
 * Грешка: байт 0 бит 0 (синтаксис), бит 1 (невалидна команда), бит 5 (обща грешка);
 * байт 1 бит 1 (командата не е разрешена в текущия режим).
 */
class EltradeResponse(
    val command: Int,
    val data: ByteArray,
    val status: ByteArray,
) {
    val text: String get() = String(data, Charset.forName("windows-1251"))

    val isError: Boolean
        get() = (statusByte(0) and 0x23) != 0 || (statusByte(1) and 0x02) != 0

    private fun statusByte(i: Int): Int = status.getOrNull(i)?.toInt()?.and(0xff) ?: 0

    fun requireStornoStatusOk(step: String): EltradeResponse {
        if (isError) {
            val hex = status.joinToString(" ") { "%02X".format(it.toInt() and 0xff) }
            throw EltradeException("$step: устройството отказа командата (статус $hex).")
        }
        return this
    }
}
