/*
 * Describes one sale row offered for storno. The invoice and fiscal-bon flags decide its kind and
 * its hint text. The companion checks whether two operation codes and their document numbers refer
 * to the same sale, by reducing each code to a base type before comparing.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationType

/**
 * Изброителни редове за банер / текст след сторно.
 * Сторно на кредитно известие не се предлага.
 */
data class StornoCreditSalePickUi(
    val documentNumber: Int,
    val operationType: Int,
    val docDate: String?,
    val userRealTime: String?,
    val totalSum: Double,
    val invoiceNumber: String?,
    val hasInvoice: Boolean,
    val hasFiscalBon: Boolean = false,
    val paymentTypeName: String? = null,
    val salePartnerId: Int? = null,
    val itemUnitPrice: Double? = null,
    val itemSaleLots: List<SaleItemSearchLineLotUi> = emptyList()
) {
    /** Без фактура и без фискален бон. */
    val isComplaintReclamationKind: Boolean
        get() = !hasInvoice && !hasFiscalBon

    /**
     * An invoice takes precedence, so a row with both flags set shows the invoice text rather than
     * the fiscal-bon one.
     */
    val postSettlementFlowHint: String
        get() = when {
            hasInvoice -> "С фактура (не се поддържа)"
            hasFiscalBon -> "Сторно фискален бон"
            else -> "Изисква се фискален бон"
        }

    /**
     * This is hard-coded to false, which matches the class note that credit notes are not offered
     * for storno.
     */
    val isCreditNoteKind: Boolean
        get() = false

    companion object {
        /**
         * Hundreds and thousands are stripped recursively, e.g. 1102 becomes 102 and then 2. Codes
         * below 100, including negative ones, are returned unchanged.
         */
        private fun baseOperationType(op: Int): Int = when {
            op >= 1000 -> baseOperationType(op - 1000)
            op >= 100 -> baseOperationType(op - 100)
            else -> op
        }

        private fun isSaleOperationType(op: Int): Boolean {
            val base = baseOperationType(op)
            return base == OperationType.SALE || base == OperationType.SALE_ALT
        }

        /** И двата вида операция трябва да са продажба. */
        fun saleOperationTypesCompatible(a: Int, b: Int): Boolean =
            isSaleOperationType(a) && isSaleOperationType(b)

        /**
         * The document numbers must be equal, but the operation codes need not be. Codes that
         * differ only by added hundreds or thousands still match when their base is a sale type.
         */
        fun sameSaleDocument(
            a: Int,
            aDoc: Int,
            b: Int,
            bDoc: Int,
        ): Boolean =
            aDoc == bDoc && saleOperationTypesCompatible(a, b)
    }
}
