package com.lanlavo.fiscal

import com.lanlavo.fiscal.eltrade.EltradeConstants

/**
 * Пренасяне на свободен текст за фискалния бон. Устройството печата свободния текст с по един
 * знак рамка от двете страни, затова вътрешната ширина е с 2 по-малка от колоните на печат.
 */
object FiscalFreeTextFormatter {
    private const val MIN_COLUMNS = 16

    /** Колони на печат по ширината на хартията: 57 мм — 32, 80 мм — 42. */
    fun innerTextColumns(paperWidthMm: Int): Int =
        innerTextColumnsForPrintColumns(if (paperWidthMm < 79) 32 else EltradeConstants.COMMENT_TEXT_MAX)

    fun innerTextColumnsForPrintColumns(printColumns: Int): Int =
        (printColumns - 2).coerceIn(MIN_COLUMNS, EltradeConstants.COMMENT_TEXT_MAX)

    /** Пренася по думи до вътрешната ширина за [printColumns]. */
    fun wrapLines(lines: List<String>, printColumns: Int): List<String> {
        val width = innerTextColumnsForPrintColumns(printColumns)
        return lines.flatMap { wrapWords(it.trimEnd(), width) }
    }

    /** Като [wrapLines], за всеки ред от документа, празните включително. */
    fun wrapAllLines(lines: List<String>, printColumns: Int): List<String> = wrapLines(lines, printColumns)

    /** Реже всеки ред на парчета от [width] знака, без да търси интервали. */
    fun wrapPlainLinesToWidth(lines: List<String>, width: Int): List<String> {
        val w = width.coerceAtLeast(1)
        return lines.flatMap { line -> line.trimEnd().ifEmpty { return@flatMap listOf("") }.chunked(w) }
    }

    private fun wrapWords(line: String, width: Int): List<String> {
        if (line.length <= width) return listOf(line)
        val out = ArrayList<String>()
        val current = StringBuilder()
        for (word in line.split(' ').filter { it.isNotEmpty() }) {
            val pieces = word.chunked(width)
            for (piece in pieces) {
                if (current.isNotEmpty() && current.length + 1 + piece.length > width) {
                    out.add(current.toString())
                    current.clear()
                }
                if (current.isNotEmpty()) current.append(' ')
                current.append(piece)
            }
        }
        if (current.isNotEmpty()) out.add(current.toString())
        return out
    }
}
