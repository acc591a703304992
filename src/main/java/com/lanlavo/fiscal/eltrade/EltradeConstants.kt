package com.lanlavo.fiscal.eltrade

/**
 * Константи на протокола за ELTRADE фискални устройства.
 */
object EltradeConstants {
    const val PREAMBLE: Byte = 0x01
    const val DELIMITER: Byte = 0x04
    const val POSTAMBLE: Byte = 0x05
    const val TERMINATOR: Byte = 0x03
    /**
     * ACK has the same value as PREAMBLE.
     */
    const val ACK: Byte = 0x01

    /** SYN (0x16). */
    const val SYN: Byte = 0x16
    /** NAK (0x15). */
    const val NAK: Byte = 0x15

    /** Нумератор на командния пакет, между 32 … 127 */
    const val SEQ_START = 0x20
    const val SEQ_END = 0x7F

    const val LF: Byte = 0x0A
    const val TAB: Byte = 0x09

    const val LENGTH_OFFSET = 36

    const val CMD_DIAGNOSTIC = 90
    /** Задаване на дата/час на ФУ. */
    const val CMD_SET_DATE_TIME = 61
    /** Дневен отчет; "Z" = нулиране (0), "X" без нулиране (2). */
    const val CMD_DAILY_REPORT = 69
    /** Дубликат. */
    const val CMD_DUPLICATE = 109
    /** Служебен внос/износ. */
    const val CMD_CASH_TRANSFER = 70
    const val CMD_VOID_RECEIPT = 60
    /** Номер на последния бон. */
    const val CMD_LAST_RECEIPT = 113
    /**
     * One open command serves fiscal, comment and storno receipts, and only the data fields
     * differ.
     */
    const val CMD_OPEN_RECEIPT = 144
    const val CMD_ADD_FREE_TEXT = 54
    const val CMD_REGISTER_GOODS = 49
    const val CMD_CALCULATE_TOTAL = 53
    const val CMD_CLOSE_RECEIPT = 56

    const val DEFAULT_LAN_PORT = 8000

    /** Резервни LAN портове. */
    val LAN_FALLBACK_PORTS: List<Int> = listOf(9100, 4999)

    /** Max chars of a goods name. */
    const val GOODS_NAME_MAX = 30

    /** Free text / comment line max 42 chars */
    const val COMMENT_TEXT_MAX = 42
}
