package com.lanlavo.fastgett.ui.screens

/** Документ с неплатен остатък. */
private data class OpenDebtDoc(
    val operationType: Int,
    val documentNumber: Int,
    val openAmount: Double,
    val date: String?
)
