/*
 * Holds a storno document, its partner and its amount, kept for another fiscal print attempt.
 */
package com.lanlavo.fastgett.ui.screens

internal data class PendingStornoFiscalPrintRetry(
    val stornoDocNo: Int,
    val partnerId: Int,
    val recorded: Double,
)
