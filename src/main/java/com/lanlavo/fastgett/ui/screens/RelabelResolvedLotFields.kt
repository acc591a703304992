/*
 * Lot detail record where lot is required and the other fields are nullable.
 */
package com.lanlavo.fastgett.ui.screens

data class RelabelResolvedLotFields(
    val lot: String,
    val lotEndDate: String?,
    val lotProductionDate: String?,
    val lotSerialNo: String?,
    val storageLocation: String?,
)
