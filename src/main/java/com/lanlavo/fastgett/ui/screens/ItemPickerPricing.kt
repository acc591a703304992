package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.ui.viewmodel.normalizeLotMetaDateForStorage

/**
 * Цената на стоката в документа: доставната при доставка (и себестойност), иначе последната
 * цена на партньора (групи 11 и 12) или цената от действащата ценова група.
 */
internal fun unitPriceForDocument(
    isPurchaseFlow: Boolean,
    hidePurchaseTradeAndSumFields: Boolean,
    effectivePriceGroup: Int,
    lastPrices: Map<Int, Double>,
    item: ItemDTO,
): Double {
    if (isPurchaseFlow || hidePurchaseTradeAndSumFields) return item.priceIn ?: 0.0
    if (effectivePriceGroup == 11 || effectivePriceGroup == 12) lastPrices[item.id]?.let { return it }
    val prices = listOf(
        item.priceOut1, item.priceOut2, item.priceOut3, item.priceOut4, item.priceOut5,
        item.priceOut6, item.priceOut7, item.priceOut8, item.priceOut9, item.priceOut10,
    )
    return prices.getOrNull(effectivePriceGroup - 1) ?: item.priceOut2 ?: item.priceOut1 ?: 0.0
}

/** Продажната цена на стоката в обекта (ценовата му група); без цена: 0. */
internal fun catalogSalePriceForObject(objectPriceGroup: Int, item: ItemDTO): Double =
    catalogSalePrice(objectPriceGroup, item) ?: 0.0

/** Въведена дата на партида (ГГГГ-ММ-ДД или ДД.ММ.ГГГГ) към ГГГГ-ММ-ДД; неразпозната остава. */
internal fun normalizePickerLotDate(date: String): String = normalizeLotMetaDateForStorage(date) ?: date.trim()

/** Срокът на партидата за показване: ДД.ММ.ГГГГ; празен без дата. */
internal fun formatLotEndDate(isoDate: String?): String {
    val d = normalizeLotMetaDateForStorage(isoDate) ?: return isoDate?.trim().orEmpty()
    return "${d.substring(8, 10)}.${d.substring(5, 7)}.${d.substring(0, 4)}"
}
