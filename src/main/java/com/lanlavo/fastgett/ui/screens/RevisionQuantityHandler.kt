/*
 * Holds the quantity field state so a callback taking a numeric count and its item can write that
 * count back through setRevisionQuantityFromDouble.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.fastgett.data.model.ItemDTO

private class RevisionQuantityHandler(private val quantity: MutableState<TextFieldValue>) : (Double, ItemDTO) -> Unit {
    override fun invoke(count: Double, item: ItemDTO) = setRevisionQuantityFromDouble(quantity, count, item)
}
