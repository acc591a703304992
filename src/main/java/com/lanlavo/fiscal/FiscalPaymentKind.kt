package com.lanlavo.fiscal

/** Вид плащане във фискален бон. */
enum class FiscalPaymentKind {
    CASH,
    DEBIT_CARD,
    CREDIT_CARD,
    BANK,
    ON_CREDIT,
    VOUCHER,
}
