/*
 * Immutable holder of partner, document and mode values; amount stays a string.
 */
package com.lanlavo.fastgett.ui.screens

internal data class PostSaleHandoffSource(
    val partnerId: Int,
    val docNo: Int,
    val amtStr: String,
    val docOpType: Int,
    val posMode: Boolean,
    val fromFreshHandoff: Boolean,
)
