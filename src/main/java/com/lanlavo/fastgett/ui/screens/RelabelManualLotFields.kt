/*
 * Carries five lot-related strings, each defaulting to an empty string.
 */
package com.lanlavo.fastgett.ui.screens

data class RelabelManualLotFields(
    val lot: String = "",
    val expiry: String = "",
    val production: String = "",
    val serial: String = "",
    val location: String = "",
)
