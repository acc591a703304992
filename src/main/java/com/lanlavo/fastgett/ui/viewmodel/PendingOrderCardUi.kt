package com.lanlavo.fastgett.ui.viewmodel

/**
 * UI model for a pending order card.
 */
data class PendingOrderCardUi(
    val documentNumber: Int,
    val partnerId: Int,
    val partnerName: String,
    val partnerCity: String,
    val course: String,
    val userRealTime: String?,
    val totalNet: Double,
    val doc: DeliveryRequestDocUi
)
