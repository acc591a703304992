package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.CreateOperationDTO

/** Състояние на списъка с поръчки: опашката за изпращане. */
data class OrdersUiState(
    val pendingOrders: List<PendingOrderUi> = emptyList(),
)

/** Запис от офлайн опашката, както го показва списъкът. */
data class PendingOrderUi(
    val id: Long,
    val localNumber: Int,
    val createdAtEpochMs: Long,
    val serverDocumentNumber: Int?,
    val status: String,
    val retryCount: Int,
    val lastError: String?,
    val rows: List<CreateOperationDTO>,
)
