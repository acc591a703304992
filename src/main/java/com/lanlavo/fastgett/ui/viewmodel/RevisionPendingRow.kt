/*
 * Holds one pending revision line as an immutable value: item, quantity, prices, discount, lot
 * data and revision flags.
 */
package com.lanlavo.fastgett.ui.viewmodel

/**
 * Callers that omit lot and revision fields get lot "NA" with id 1, null optional details and both
 * revision flags false.
 */
data class RevisionPendingRow(
    val itemId: Int,
    val quantity: Double,
    val priceOut: Double,
    val priceIn: Double? = null,
    val lineDiscountPercent: Double,
    val lot: String = "NA",
    val lotId: Int = 1,
    val lotEndDate: String? = null,
    val lotProductionDate: String? = null,
    val lotSerialNo: String? = null,
    val storageLocation: String? = null,
    val vatRatePercent: Double? = null,
    val revisionSystemQty: Double? = null,
    val revisionExtraHighlight: Boolean = false,
    val revisionCountedExplicit: Boolean = false
)
