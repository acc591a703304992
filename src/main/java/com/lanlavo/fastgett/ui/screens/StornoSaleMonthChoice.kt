/*
 * Holds one selectable month option, counted back from the current month, with its display texts.
 */
package com.lanlavo.fastgett.ui.screens

data class StornoSaleMonthChoice(
    val monthsAgo: Int,
    val title: String,
    val subtitle: String
)
