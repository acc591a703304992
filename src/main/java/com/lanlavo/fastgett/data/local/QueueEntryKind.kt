/*
 * Tags queued entries by kind, each with the string it is written as.
 */
package com.lanlavo.fastgett.data.local

enum class QueueEntryKind(val wire: String) {
    OPERATION("operation"),
    TRANSFER("transfer"),
    MI_DRAFT("mi_draft"),
    PRODUCTION("production");

    companion object {
        /**
         * A null or unrecognised string falls back to OPERATION instead of failing; for example,
         * fromWire("x") gives OPERATION.
         */
        fun fromWire(raw: String?): QueueEntryKind =
            entries.firstOrNull { it.wire == raw } ?: OPERATION
    }
}
