/*
 * Fixes the object's price group so a one-argument function yields each item's catalog sale price.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.ItemDTO

internal class CatalogSalePriceFunction(private val objectPriceGroup: Int) : (ItemDTO) -> Double {
    override fun invoke(item: ItemDTO): Double = catalogSalePriceForObject(objectPriceGroup, item)
}
