/*
 * Holds one immutable order line: the item and quantity, sale and optional purchase prices with
 * discount and VAT percentages, lot and storage details, revision counts and several flags. As a
 * data class, it is changed through copy, and equality compares every field.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.ItemDTO

/**
 * basePriceOut defaults to priceOut only when a row is constructed. A later copy with a new
 * priceOut keeps the old basePriceOut unless it is passed as well. Without lot details, a row gets
 * lot "NA" with lotId 1.
 */
data class OrderRow(
    val item: ItemDTO,
    val quantity: Double,
    val priceOut: Double,
    val priceIn: Double? = null,
    val basePriceOut: Double = priceOut,
    val lineDiscountPercent: Double = 0.0,
    val vatRatePercent: Double = 0.0,
    val lot: String = "NA",
    val lotId: Int = 1,
    val lotEndDate: String? = null,
    val lotProductionDate: String? = null,
    val lotSerialNo: String? = null,
    val storageLocation: String? = null,
    val userOverriddenPrice: Boolean = false,
    val lineNote: String? = null,
    val refCustomerOrderQty: Double? = null,
    val revisionSystemQty: Double? = null,
    val revisionExtraHighlight: Boolean = false,
    val revisionCountedExplicit: Boolean = false,
    val newSalePriceOut: Double? = null,
    val baseSalePriceOut: Double? = null,
    val purchaseListPrice: Double? = null,
    val purchaseDiscountPercent: Double = 0.0,
    val quarantine: Boolean = false,
    val productionCostLocked: Boolean = false,
    val productionRecipeAcct: Int? = null
)
