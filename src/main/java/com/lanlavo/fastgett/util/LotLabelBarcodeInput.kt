package com.lanlavo.fastgett.util

/**
 * Вход за етикет „само баркод“.
 */
data class LotLabelBarcodeInput(
    val quantity: Double,
    val lot: String?,
    val endDate: String?,
    val productionDate: String?,
    val serialNo: String?,
    val location: String?
)
