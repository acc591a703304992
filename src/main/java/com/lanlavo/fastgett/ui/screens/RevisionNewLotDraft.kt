/*
 * Pairs an item id and quantity with a lot and optional details.
 */
package com.lanlavo.fastgett.ui.screens

internal data class RevisionNewLotDraft(
    val itemId: Int,
    val qty: Double,
    val lot: String,
    val end: String?,
    val prod: String?,
    val serial: String?,
    val location: String?,
)
