/*
 * Decides what can be printed after a storno is settled, based on facts about the linked sale and
 * on whether a fiscal device is configured. resolveScenario turns those facts into a scenario, or
 * null when the operation is blocked. The device check in canPrintFiscal then decides whether any
 * print choice is offered.
 */
package com.lanlavo.fastgett.util

import android.content.Context

/**
 * Сценарий след уреждане на сторно.
 */
object StornoPostSettlementPrint {

    fun resolveScenario(
        hasLinkedSale: Boolean,
        sourceSaleHasInvoice: Boolean,
        sourceSaleHasFiscalBon: Boolean
    ): StornoPostSettlementScenario? {
        // Without a linked sale, the invoice and fiscal-bon flags are ignored.
        if (!hasLinkedSale) return StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT
        // A linked sale gets a scenario only with a fiscal bon and no invoice. For example, (true,
        // false, true) gives STORNO_FISCAL_OR_COMPLAINT, while (true, true, true) gives null.
        if (!sourceSaleHasFiscalBon) return null
        if (sourceSaleHasInvoice) return null
        return StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT
    }

    /** Дали сценарият изисква фискално устройство. */
    fun requiresFiscalDevice(
        scenario: StornoPostSettlementScenario,
        settlementPaid: Double
    ): Boolean = when (scenario) {
        // The two fiscal scenarios need the device; COMPLAINT_PROTOCOL_ONLY and
        // CREDIT_NOTE_THERMAL do not.
        StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT,
        StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE -> true
        else -> false
    }

    fun fiscalRequiredBlockedMessage(): String =
        "За тази операция е нужно издаване на Сторно фискален бон от фискално устройство."

    fun saleWithoutFiscalBonBlockedMessage(): String =
        "Изберете продажба с издаден фискален бон."

    fun saleWithInvoiceBlockedMessage(): String =
        "Тази продажба е с Фактура, не е възможно създаване на операцията от тук!"

    /**
     * Availability depends only on the stored device configuration.
     */
    fun canPrintFiscal(ctx: Context): Boolean = FiscalDevicePreferences.isConfigured(ctx)

    fun isComplaintOnly(scenario: StornoPostSettlementScenario): Boolean =
        scenario == StornoPostSettlementScenario.COMPLAINT_PROTOCOL_ONLY

    fun isSupportedFiscalScenario(scenario: StornoPostSettlementScenario): Boolean =
        scenario == StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT

    /** Само сторно фискален бон, ако фискалното устройство е настроено. */
    fun availablePrintChoices(
        ctx: Context,
        scenario: StornoPostSettlementScenario,
        settlementPaid: Double,
        paymentMethod: Int = 1,
        paymentTypeName: String? = null
    ): List<StornoSettlementPrintChoice> {
        // Without a configured device, even fiscal scenarios get an empty list.
        if (!canPrintFiscal(ctx)) return emptyList()
        return when (scenario) {
            StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT,
            StornoPostSettlementScenario.STORNO_FISCAL_WITH_CREDIT_NOTE ->
                listOf(StornoSettlementPrintChoice.FISCAL_STORNO_ONLY)
            else -> emptyList()
        }
    }

    /**
     * Only STORNO_FISCAL_OR_COMPLAINT defers printing, even though STORNO_FISCAL_WITH_CREDIT_NOTE
     * also gets a choice in availablePrintChoices.
     */
    fun defersPrintUntilUserChoice(scenario: StornoPostSettlementScenario): Boolean =
        isSupportedFiscalScenario(scenario)

    /**
     * Сторно фискален бон, ако фискалното устройство е настроено; иначе няма опции.
     */
    fun openStornoDebtSettlementPrintChoices(
        ctx: Context,
        paymentMethod: Int = 1,
        paymentTypeName: String? = null
    ): List<StornoSettlementPrintChoice> {
        // No scenario is checked here; device configuration alone decides.
        if (canPrintFiscal(ctx)) {
            return listOf(StornoSettlementPrintChoice.FISCAL_STORNO_ONLY)
        }
        return emptyList()
    }

    /** Връща базовия сценарий без промяна. */
    fun effectiveScenario(
        base: StornoPostSettlementScenario,
        settlementPaid: Double
    ): StornoPostSettlementScenario = base
}
