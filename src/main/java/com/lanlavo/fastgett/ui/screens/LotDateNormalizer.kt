/*
 * Function object that passes each lot date string to normalizePickerLotDate.
 */
package com.lanlavo.fastgett.ui.screens

internal class LotDateNormalizer : (String) -> String {
    override fun invoke(date: String): String = normalizePickerLotDate(date)
}
