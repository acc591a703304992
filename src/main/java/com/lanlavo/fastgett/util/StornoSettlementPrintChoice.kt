package com.lanlavo.fastgett.util

/** Опции печат след уреждане на сторно. */
enum class StornoSettlementPrintChoice(
    val label: String,
    val description: String
) {
    /**
     * The choice lists in StornoPostSettlementPrint offer only FISCAL_STORNO_ONLY.
     */
    FISCAL_STORNO_AND_CREDIT_NOTE_FU(
        label = "Сторно фискален бон + КИ (Manager)",
        description = "Не се ползва — продажби с фактура са блокирани"
    ),
    FISCAL_STORNO_ONLY(
        label = "Сторно фискален бон",
        description = "Подробен печат от фискално устройство"
    );

    /** Дали изборът изисква форма за сторно фискален бон. */
    fun requiresStornoFiscalForm(): Boolean = when (this) {
        // There is no else branch, so a new constant will not compile until it is placed here.
        FISCAL_STORNO_AND_CREDIT_NOTE_FU,
        FISCAL_STORNO_ONLY -> true
    }

    fun printsFiscalStorno(): Boolean = requiresStornoFiscalForm()
}
