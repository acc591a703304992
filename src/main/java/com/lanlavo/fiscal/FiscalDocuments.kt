package com.lanlavo.fiscal

import java.math.BigDecimal

/** Ред стока: име, данъчна група (А–Г или име на група), единична цена и количество. */
data class FiscalSaleLine(
    val name: String,
    val vatGroup: String,
    val unitPrice: BigDecimal,
    val quantity: BigDecimal,
)

data class FiscalPaymentLine(
    val kind: FiscalPaymentKind,
    val amount: BigDecimal,
)

/** Купувач за фактура към фискалния бон. */
data class FiscalInvoiceBuyer(
    val buyerName: String,
    val bulstat: String,
)

/** Фискален бон за продажба. */
data class FiscalSaleDocument(
    val operatorNumber: String,
    val uniqueSaleNumber: String?,
    val lines: List<FiscalSaleLine>,
    val payments: List<FiscalPaymentLine>,
    val detailTextLines: List<String> = emptyList(),
    val printColumns: Int,
    val invoiceBuyer: FiscalInvoiceBuyer? = null,
    val invoiceNumber: String? = null,
)

/** Сторно бон: УНП, номер на фискалната памет, номер и дата/час на първоначалния бон. */
data class FiscalStornoDocument(
    val operatorNumber: String,
    val originalUnp: String,
    val originalFmNumber: String,
    val originalReceiptNumber: String,
    val originalDateTime: String,
    val lines: List<FiscalSaleLine>,
    val payments: List<FiscalPaymentLine>,
    val detailTextLines: List<String> = emptyList(),
    val printColumns: Int,
)

/** Нефискален (коментарен) бон с текстови редове. */
data class FiscalNonFiscalDocument(
    val textLines: List<String>,
    val printColumns: Int,
    val useFiscalFreeTextWrapping: Boolean = true,
)

/** Резултат от печат на фискалното устройство; номерата са от отговора на устройството. */
data class FiscalPrintResult(
    val message: String?,
    val receiptNumber: String?,
    val fiscalDocumentNumber: String?,
)
