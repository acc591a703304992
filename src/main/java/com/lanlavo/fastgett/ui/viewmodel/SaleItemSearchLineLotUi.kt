/*
 * Carries the lot details for one sale item search line; every field is nullable and defaults to
 * null.
 */
package com.lanlavo.fastgett.ui.viewmodel

data class SaleItemSearchLineLotUi(
    val lot: String? = null,
    val lotId: Int? = null,
    val endDate: String? = null,
    val productionDate: String? = null,
    val serialNo: String? = null,
    val storageLocation: String? = null
)
