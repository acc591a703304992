package com.lanlavo.fastgett.util

enum class StornoPostSettlementScenario {
    /**
     * Не се получава от [StornoPostSettlementPrint.resolveScenario].
     */
    COMPLAINT_PROTOCOL_ONLY,

    /**
     * Без свързана продажба или със свързана продажба с фискален бон без фактура.
     */
    STORNO_FISCAL_OR_COMPLAINT,

    /**
     * No when branch matches it here, so every check treats it as non-fiscal.
     */
    @Suppress("unused")
    CREDIT_NOTE_THERMAL,

    @Suppress("unused")
    STORNO_FISCAL_WITH_CREDIT_NOTE
}
