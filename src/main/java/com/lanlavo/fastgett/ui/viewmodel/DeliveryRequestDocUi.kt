package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationDTO

/** Документ-основание (заявка за доставка, поръчка на клиент, продажба за сторно) с редовете му. */
data class DeliveryRequestDocUi(
    val documentNumber: Int,
    val lines: List<OperationDTO>,
)
