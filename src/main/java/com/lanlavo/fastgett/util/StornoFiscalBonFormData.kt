package com.lanlavo.fastgett.util

/**
 * Fields of the storno fiscal bon dialog: the original receipt's fiscal memory number, device
 * number, operator code and sale number (4 and 7 digits of the UNP), receipt number, reason and
 * date-time as typed (ДД.ММ.ГГГГ ЧЧ:ММ).
 */
data class StornoFiscalBonFormData(
    val fiscalMemoryNumber: String = "",
    val deviceNumber: String = "",
    val operatorCode: String = "",
    val saleNumber: String = "",
    val receiptNumber: String = "",
    val reason: String = "",
    val dateTime: String = "",
)
