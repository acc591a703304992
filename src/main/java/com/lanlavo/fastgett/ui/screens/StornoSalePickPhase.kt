package com.lanlavo.fastgett.ui.screens

/**
 * File-private, so only code in this file can use these two phases.
 */
private enum class StornoSalePickPhase {
    CHOOSE_MONTH,
    SALE_LIST
}
