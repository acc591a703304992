/*
 * File-private data class whose equality and hashing cover all four fields together.
 */
package com.lanlavo.fastgett.ui.viewmodel

private data class LotKey(
    val itemId: Int,
    val lotId: Int,
    val lot: String,
    val priceKey: String,
)
