package com.lanlavo.fastgett.ui.viewmodel

/** Неизпратена чернова на ревизия (JSON в опашката). */
data class RevisionPendingDraft(
    val selectedOperationType: Int,
    val orderDraftStyle: String,
    val partnerId: Int?,
    val locationId: Int?,
    val note: String,
    val documentDiscountPercent: Double,
    val rows: List<RevisionPendingRow>,
    val revisionGoodsLoadedFromStock: List<Int> = emptyList(),
)

/** Къде отива екранът след „Изпрати по-късно“. */
enum class AfterOfflineSendLater { GO_HOME, NEW_SAME_OPERATION }

/** Ред от предпросмотъра на ценовите правила. */
data class OrderRulePreviewRow(
    val itemName: String,
    val quantity: Double,
    val initialPrice: Double,
    val finalPrice: Double,
    val finalDiscount: Double,
)

/** Плащане, което остава след записана продажба. */
data class PendingSettlementAfterSale(
    val operationType: Int,
    val documentNumber: Int,
    val partnerId: Int,
    val amount: Double,
)
