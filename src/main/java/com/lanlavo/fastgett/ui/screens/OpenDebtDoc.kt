package com.lanlavo.fastgett.ui.screens

/** Документ с неплатен остатък. */
internal data class OpenDebtDoc(
    val operationType: Int,
    val documentNumber: Int,
    val openAmount: Double,
    val date: String?
)
