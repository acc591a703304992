/*
 * Lists the document kinds, each pairing an operation type number with a display title and a
 * supplier flag.
 */
package com.lanlavo.fastgett.ui.screens

/** От Операции → нова операция: вид документ. */
enum class OrderDocumentKind(
    val operationType: Int,
    val title: String,
    /** true = документ от доставчик (Доставка) */
    val isPurchaseDoc: Boolean
) {
    /**
     * Sale, Pos and Transfer all use operation type 2, so operationType alone cannot tell these
     * kinds apart.
     */
    Sale(operationType = 2, title = "Продажба", isPurchaseDoc = false),
    Pos(operationType = 2, title = "POS", isPurchaseDoc = false),
    WriteOff(operationType = 11, title = "Изписване", isPurchaseDoc = false),
    /**
     * Delivery is the only kind here with isPurchaseDoc set to true.
     */
    Delivery(operationType = 1, title = "Доставка", isPurchaseDoc = true),
    Transfer(operationType = 2, title = "Трансфер", isPurchaseDoc = false),
    Revision(operationType = 4, title = "Ревизия", isPurchaseDoc = false),
    /** Етикети: OperationTypeId=12 */
    Labels(operationType = 12, title = "Етикети", isPurchaseDoc = false),
    /** Сторно/КИ: OperationTypeId=34. */
    StornoCredit(operationType = 34, title = "Сторно/КИ", isPurchaseDoc = false),
    /** Производство (24). */
    Production(operationType = 24, title = "Производство", isPurchaseDoc = false)
}
