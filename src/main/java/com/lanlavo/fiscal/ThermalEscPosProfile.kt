package com.lanlavo.fiscal

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Кодови таблици на термалните ESC/POS принтери: номер за `ESC t n` и кодировка на текста.
 * Протокол: `AUTO` (проба за Datecs пакети), `RAW` (само ESC/POS), `DATECS` (само пакети).
 */
object ThermalEscPosProfile {
    data class CodePage(
        val id: String,
        val label: String,
        val escT: Int,
        val charsetName: String,
        /** Знак, отпечатан до пробата на таблицата; потребителят избира четливия. */
        val calibrateMark: String,
    )

    const val DEFAULT_CODE_PAGE = "CP1251_DATECS"

    val codePages: List<CodePage> = listOf(
        CodePage(DEFAULT_CODE_PAGE, "Datecs CP1251 (t=17)", 17, "windows-1251", "A"),
        CodePage("CP1251", "CP1251 (t=46)", 46, "windows-1251", "B"),
        CodePage("CP866", "CP866 (t=17)", 17, "IBM866", "C"),
    )

    private fun find(id: String?): CodePage? =
        codePages.firstOrNull { it.id.equals(id?.trim(), ignoreCase = true) }

    fun normalizeCodePage(codePage: String?): String = find(codePage)?.id ?: DEFAULT_CODE_PAGE

    fun escTCodePage(codePage: String): Int = (find(codePage) ?: codePages.first()).escT

    /** Знаците извън таблицата стават „?“. */
    fun encode(text: String, codePage: String): ByteArray =
        text.toByteArray(Charset.forName((find(codePage) ?: codePages.first()).charsetName))

    fun forceRawEscPos(protocol: String): Boolean = protocol.trim().equals("RAW", ignoreCase = true)

    fun forceDatecsProtocol(protocol: String): Boolean = protocol.trim().equals("DATECS", ignoreCase = true)

    /** Страница с по един ред кирилица за всяка таблица, с нейния знак отпред. */
    fun buildCodePageCalibrationPayload(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1b, 0x40))
        for (cp in codePages) {
            out.write(byteArrayOf(0x1b, 0x74, cp.escT.toByte()))
            out.write("${cp.calibrateMark}: ".toByteArray(Charsets.US_ASCII))
            out.write(encode("АБВГДЕЖЗИЙ абвгдежзий\r\n", cp.id))
        }
        out.write(byteArrayOf(0x0a, 0x0a, 0x0a))
        return out.toByteArray()
    }
}
