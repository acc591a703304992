package com.lanlavo.fastgett.ui.screens

/**
 * The two phases of StornoCreditSalePickDialog.
 */
internal enum class StornoSalePickPhase {
    CHOOSE_MONTH,
    SALE_LIST
}
