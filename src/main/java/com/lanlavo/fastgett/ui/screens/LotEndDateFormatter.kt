/*
 * Exposes formatLotEndDate as a singleton function value over a nullable ISO date string.
 */
package com.lanlavo.fastgett.ui.screens

internal object LotEndDateFormatter : (String?) -> String {
    override fun invoke(isoDate: String?): String = formatLotEndDate(isoDate)
}
