package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The requested document numbers that have a fiscal receipt.
 */
data class SaleAcctsWithFiscalBonDTO(
    @SerializedName("accts") val accts: List<Int> = emptyList(),
)
